package cn.m4399.operate.aga.auth;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * 海外用户与人工核实的认证页，全屏打开。
 */
public class ForeignFragment extends HtmlFullScreenFragment {
}
