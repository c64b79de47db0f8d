/*
 * Base activity for the app's screens. attachBaseContext runs before onCreate and applies the
 * stored language. onCreate then creates a Handler on the calling thread and registers a
 * baseLifeCycleObserver for this activity's lifecycle. Subclasses get a reusable progress HUD, a
 * message HUD that closes itself after a delay, and alert dialogs posted through that Handler so
 * any thread can ask for one. They also get helpers that hide the soft keyboard when a non-text
 * view in a tree is touched.
 */
package com.valbenia.engbird.module.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.LanguageUtil;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.kaopiz.kprogresshud.KProgressHUD;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    protected KProgressHUD hud_progress;
    /**
     * Set to true in onResume; none of the code here sets it back to false.
     */
    protected boolean  isOnResume ;
    /**
     * Created in onCreate, so it is null before that; the dialog and message HUD methods need
     * onCreate to have run first.
     */
    protected Handler baseHand;
    /**
     * Filled in attachBaseContext, which the framework calls before onCreate.
     */
    protected String language;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseHand = new Handler();
        // Every subclass registers its own observer here, so the pause and resume timing runs for
        // each activity screen.
        getLifecycle().addObserver(new baseLifeCycleObserver());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //读取语言
        language =SimpleSharedPreferences.getString("language","en");
        // Falls back to "en" when no language is stored; the context is wrapped before super so
        // resources resolve in that language.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, language));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: "+getCallingPackage());
        isOnResume =true;
    }

    protected void showProgressHUD() {
        // One HUD is created lazily and shared by all three overloads; it is not cancellable, so
        // only dismissProgressHUD closes it.
        if( hud_progress == null ) {
            hud_progress = KProgressHUD.create(this)
                    .setCancellable(false);
        }
        hud_progress.show();
    }


    protected void showProgressHUD(String str) {
        if( hud_progress == null ) {
            hud_progress = KProgressHUD.create(this)
                    .setCancellable(false);
        }
        hud_progress.show();
        hud_progress.setLabel(str);
    }


    protected void showProgressHUD(float fraction) {
        // The fraction is scaled to a percentage with two decimals and %% adds a literal percent
        // sign, e.g. 0.4567f gives "45.67%". It uses the default locale, so the decimal separator
        // can be a comma.
        String fractionString = String.format("%.2f%%", fraction * 100);
        if( hud_progress == null ) {
            hud_progress = KProgressHUD.create(this)
                    .setCancellable(false);
        }
        hud_progress.show();
        hud_progress.setLabel(fractionString);
    }

    protected void dismissProgressHUD() {
        // Does nothing if no progress HUD was ever created.
        if( hud_progress != null ) {
            hud_progress.dismiss();
        }
    }

    protected void showMessageHUD(int resID, int delayMS, String strLabel) {
        ImageView view = new ImageView(this);
        view.setBackgroundResource(resID);

        // A separate HUD is built on each call rather than reusing hud_progress; it is
        // cancellable, so the user may close it before the timer does.
        final KProgressHUD hud = KProgressHUD.create(this)
                .setCustomView(view)
                .setCancellable(true)
                .setLabel(strLabel)
                .show();

        // delayMS is in milliseconds; dismiss still runs after the delay even if the user already
        // closed the HUD.
        baseHand.postDelayed(new Runnable() {
            @Override
            public void run() {
                hud.dismiss();
            }
        }, delayMS);
    }

    protected void showAlertDialog(final String title, final String info) {
        // Posting through baseHand builds and shows the dialog on the Handler's thread, so callers
        // on background threads can use this.
        baseHand.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BaseActivity.this);
                // The empty listener still lets the OK button close the dialog.
                dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(info);
                AlertDialog dialog = dialogBuilder.create();
                // With cancel and outside touch both turned off, the OK button is the only way to
                // close the dialog.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    protected void showAlertDialogThenFinish(final String title, final String info) {
        baseHand.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BaseActivity.this);
                dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity finishes only after the user confirms with OK.
                        finish();
                    }
                });
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(info);
                AlertDialog dialog = dialogBuilder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            // With no focused view, a new View is used so the call below always has a View to take
            // a window token from.
            view = new View(this);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Clearing focus removes the cursor from the edited field after the keyboard is hidden.
        if (getCurrentFocus() instanceof EditText){
            ((EditText)getCurrentFocus()).clearFocus();
        }
    }

    public void setupKeyboardHideListener(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if ( !(view instanceof EditText) ) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Walks the whole view tree depth first. EditTexts get no listener, so touching a text
            // box keeps the keyboard open.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupKeyboardHideListener(innerView);
            }
        }
    }
}
