package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog as the app's obfuscated build names it (c, its Builder a),
 * built on the platform's AlertDialog.
 */
public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The builder: b(String) message, a/b(OnClickListener) positive/negative button, a(OnCancelListener),
     * a(View) content view, b() create. */
    public static class a {
        private final Context context;
        private String message;
        private View view;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** An obfuscated call whose meaning the build lost; the dialog stays as the other calls make it. */
        public a a() {
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            dialog.setMessage(message);
            dialog.setView(view);
            dialog.setOnCancelListener(cancelListener);
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
            }
            return dialog;
        }
    }
}
