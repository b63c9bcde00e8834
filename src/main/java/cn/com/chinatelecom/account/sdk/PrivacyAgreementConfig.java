/*
 * Holds, as public fields with no logic, the text, links, sizes and colors for the privacy
 * agreement line, plus a parallel dialog-prefixed set for the popup.
 */
package cn.com.chinatelecom.account.sdk;

/**
 * 自定义文字的配置
 */
public class PrivacyAgreementConfig {
	
	/**
	 * 自定义协议的标题
	 */
	public String customAgreementTitle;
	
	/**
	 * 自定义协议的链接
	 */
	public String customAgreementLink;
	
	/**
	 * 运营商协议的标题
	 */
	public String chinaMobileTitle;
	public String chinaUnicomTitle;
	
	/**
	 * 运营商协议的链接
	 */
	public String chinaMobileUrl;
	public String chinaUnicomUrl;
	
	/**
	 * 隐私协议前面的文字
	 */
	public String privacyText;
	/**
	 * Text size paired with privacyText.
	 */
	public int privacyTextSize;
	//文字颜色
	public int privacyTextColor;
	//运营商协议标题颜色
	public int operatorAgreementTitleColor;
	//自定协议标题颜色
	public int customAgreementTitleColor;

	/**
	 * 弹窗协议前面的文字
	 */
	public String dialogPrivacyText;
	/**
	 * Dialog counterpart of privacyTextSize.
	 */
	public int dialogPrivacyTextSize;
	//弹窗文字颜色
	public int dialogPrivacyTextColor;
	//弹窗运营商协议标题颜色
	public int dialogOperatorAgreementTitleColor;
	//弹窗自定协议标题颜色
	public int dialogCustomAgreementTitleColor;

}
