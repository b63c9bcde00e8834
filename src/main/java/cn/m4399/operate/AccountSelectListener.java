package cn.m4399.operate;

import java.util.List;

/**
 * Asked to pick one of the accounts bound to a phone (exchange code 100001); the picked account is
 * handed back through {@link AccountInfo#submit()}.
 */
public interface AccountSelectListener {
    /**
     * The pick is handed back through that account's submit(), not by returning it.
     */
    void onSelectAccount(String phone, List<AccountInfo> accounts);
}
