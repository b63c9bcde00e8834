/*
 * Re-exports ResultCodes under this package as a final, memberless class.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ResultCodes;

public final class OneKeyMain extends ResultCodes {}
