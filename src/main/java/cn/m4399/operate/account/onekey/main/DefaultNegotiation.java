/*
 * Account-selection listener that ignores every callback. LoginExchanger checks for this type and
 * ends the login as a failure instead of offering accounts.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.AccountSelectListener;

import java.util.List;

/**
 * Do NOTHING negotiation
 */
class DefaultNegotiation implements AccountSelectListener {
    @Override
    public void onSelectAccount(String neg, List<AccountInfo> accounts) {
        // do nothing.
    }
}
