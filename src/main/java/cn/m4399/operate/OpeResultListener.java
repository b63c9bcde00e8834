/*
 * Callback that receives a result as a state number and a data string.
 */
package cn.m4399.operate;

public interface OpeResultListener {
    void onResult(int state, String data);
}
