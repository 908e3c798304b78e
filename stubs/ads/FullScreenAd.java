/*
 * Stand-in for the full-screen (interstitial) ad service, which the app's code does not name and
 * which can't be had here: a plain full-screen placeholder that the user closes.
 */
package ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class FullScreenAd extends Dialog {
    public FullScreenAd(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.DKGRAY);
        Button close = new Button(context);
        close.setText("Close ad");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
    }
}
