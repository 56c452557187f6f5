/*
 * Shows one progress dialog that nested callers share, and dismisses it only when every show has
 * been matched by a close. A counter counts the shows made while the dialog is up.
 * closeCustomProgressDialog decrements it and dismisses at zero, and
 * forceCloseCustomProgressDialog dismisses whatever the count is.
 */
package com.jallevel.foundation.widget.loading;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.jallevel.foundation.R;

/**
 * 进度条帮助类
 */
public class CustomProgressDialogHelper {

    /**
     * Open requests on the current dialog; it never goes below 0.
     */
    private int normalDialogCount = 0;

    private FragmentActivity context;
    protected ProgressDialog progressDialog;

    public CustomProgressDialogHelper(FragmentActivity context) {
        this.context = context;
    }

    /**
     * 显示进度栏
     * <p>
     * int normalDialogCount：
     * 标识调用进度条的次数，使用手动关闭来决定关闭进度条
     * normalDialogCount为0时，表示关闭进度条
     *
     * @param message
     */
    public void createCustomProgressDialog(CharSequence message, Boolean isCancelOnTouchOutside) {
        // A new dialog is built only when none is showing; otherwise the call only adds to the
        // count.
        if (progressDialog == null || !progressDialog.isShowing()) {
            try{
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(message);
                progressDialog.setCanceledOnTouchOutside(isCancelOnTouchOutside);
                progressDialog.show();

                // The content is replaced after show, and ColorDrawable(0) gives a fully
                // transparent window behind the custom layout.
                progressDialog.setContentView(R.layout.progressdialog);
                progressDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(0));

                TextView textView = (TextView) progressDialog
                        .findViewById(R.id.textView1);
                if (message == null || message.equals("")) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(message);
                }
            }catch(Exception ex)
            {

            }
            // Reset even if building the dialog failed, so each new dialog starts at one request.
            normalDialogCount = 0;
        }

        normalDialogCount++;
    }

    /**
     * 关闭进度栏
     */
    public void closeCustomProgressDialog() {
        // Clamped at zero, so closes beyond the number of shows just find nothing left to count.
        normalDialogCount--;
        if (normalDialogCount < 0)
            normalDialogCount = 0;

        if (normalDialogCount > 0)
            return;

        try {
            if (progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Zeroing first lets the inner close stay at zero and dismiss, whatever the count was.
     */
    public void forceCloseCustomProgressDialog() {
        normalDialogCount = 0;
        closeCustomProgressDialog();
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }
}
