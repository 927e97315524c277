/*
 * Shows a short text message in a system-alert window that takes neither focus nor touches and
 * closes itself after a delay. makeText runs the Builder, which inflates the toast layout and
 * fills its text view, then stores the delay in a static field. show() displays the window and
 * posts a delayed dismiss message to the instance's handler.
 */
package com.tencent.qqgamemi.forumplugin;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class QMiToast extends Dialog {
    private static final String TAG = "QMiToast";
    public static final int LENGTH_SHORT = 1000;
    /**
     * Static, so the delay from the most recent makeText applies to every toast shown after it,
     * whichever toast it was made for.
     */
    private static int delayedTime = LENGTH_SHORT;
    public QMiToast(Context context) {
        super(context);
    }
    public QMiToast(Context context, int themeResId) {
        super(context, themeResId);
    }
    private static final int HANDLER_TOAST_DISMISS = 0x00; // Toast消失

    /**
     * A Handler built without a Looper binds to the thread that constructs the toast, so the
     * dismiss runs on that thread; the message is only sent from show().
     */
    public Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_TOAST_DISMISS:
                    QMiToast.this.dismiss();
                    break;
                default:
                    break;
            }
        };
    };
    @Override
    public void show() {
        super.show();
        // Each show() queues its own dismiss, so a toast shown twice within the delay gets two
        // messages and closes when the first one arrives.
        this.handler.sendEmptyMessageDelayed(HANDLER_TOAST_DISMISS,
                delayedTime);
    }

    private static void setDelayedTime(int time) {
        delayedTime = time;
    }

    /**
     * The delay is in milliseconds; LENGTH_SHORT gives 1000 ms.
     */
    public static QMiToast makeText(Context context, String str, int delayedTime) {
        Builder builder = new Builder(context);
        QMiToast dialog = builder.setText(str).create();
        QMiToast.setDelayedTime(delayedTime);
        return dialog;
    }
    public static class Builder {
        private Context context;
        private String msg="";
        private QMiToast dialog = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setText(String str) {
            msg = str;
            return this;
        }

        public QMiToast create() {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.toast, null);
            init(layout);
            dialog = new QMiToast(context, R.style.Qmi_Toast);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            // TYPE_SYSTEM_ALERT places the toast in its own window above application windows,
            // which needs the system alert window permission on Android.
            dialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // Passing the same value as flags and mask sets exactly these three bits and leaves
            // other window flags unchanged, so touches and key focus go to whatever window lies
            // beneath.
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            return dialog;
        }

        private void init(View layout) {
            ((TextView) layout.findViewById(R.id.toast_text)).setText(msg);
        }

    }
}
