/*
 * Shows the OCR prediction as a grid of twelve editable character fields beside the captured
 * image, lets the user correct it, and reports the outcome. The constructor builds and shows the
 * dialog in one go: it reads "predictedString" from the server reply, reports it to the listener,
 * spreads its characters over fields A1 to C4, and chains the fields so focus moves on after each
 * edit. The confirm button joins the fields back into a dashed string for the listener and, in
 * training mode, sends it to the server as a correction. The cancel button dismisses the dialog
 * and reports a cancel.
 */
package com.norrelin.textrecognition;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.norrelin.textrecognition.listeners.OcrDialogListener;

import org.json.JSONObject;

/**
 * Works only through its constructor, which shows the dialog at once; callers need not keep the
 * instance, since the dialog's click and key handlers hold references to it.
 */
public class OcrRecapDialog implements DialogInterface.OnKeyListener, DialogInterface.OnDismissListener{

    /**
     * Copied from the constructor argument; read only when confirming, to decide whether a
     * correction is sent to the server.
     */
    private boolean trainingMode = false;
    /**
     * May be null, in which case the prediction, confirm and cancel events are dropped and no
     * correction is sent.
     */
    private OcrDialogListener listener;

    /**
     *
     * EditText watcher, focus is moved automatically on next one when one is filled in
     */
    private static class FocusAdvancingWatcher implements TextWatcher {

        /**
         * Used to look up the next field by id, because the watcher only knows that field's id,
         * not the view itself.
         */
        private Dialog dialog;
        /**
         * The field this watcher is attached to; its next-focus-forward id from the layout picks
         * the field that gets focus next.
         */
        private EditText editText;

        /**
         * One watcher is created per field, so each knows which field it follows.
         */
        public FocusAdvancingWatcher(Dialog dialog, EditText editText) {
            this.dialog = dialog;
            this.editText = editText;
        }

        /**
         * Focus moves only after a change is complete, so this callback has nothing to do.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Left empty for the same reason as beforeTextChanged.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Any change to the text moves focus on, deletions included, so clearing a field also
         * jumps to the next one.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // A field with no forward id yields no view, so focus stays on the last field, C4.
            EditText next = dialog.findViewById(editText.getNextFocusForwardId());
            if (next != null) {
                next.requestFocus();
            }
        }
    }

    /**
     * The view supplies the Context for the dialog; bitmap and response are those returned by one
     * capture; trainingMode and listener control what happens on confirm.
     */
    public OcrRecapDialog(final OcrView view, final Bitmap bitmap, final JSONObject response, boolean trainingMode, OcrDialogListener listener) {
        this.trainingMode = trainingMode;
        this.listener = listener;
        // The content layout must come after requestWindowFeature, because the window feature can
        // no longer be changed once content is set.
        final Dialog dialog = new Dialog(view.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ocr_code_dialog_view);
        final Window window = dialog.getWindow();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Changes the window's attribute object in place, aiming for full width and a height
            // that follows the content.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // Only the layout's own background is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // A null bitmap leaves the image view as the layout defines it.
        ImageView imageView = dialog.findViewById(R.id.image);
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        // Fields are looked up individually, and each one may be absent from the layout; every
        // later use checks for null.
        final EditText editA1 = dialog.findViewById(R.id.edit_a1);
        final EditText editA2 = dialog.findViewById(R.id.edit_a2);
        final EditText editA3 = dialog.findViewById(R.id.edit_a3);
        final EditText editA4 = dialog.findViewById(R.id.edit_a4);

        final EditText editB1 = dialog.findViewById(R.id.edit_b1);
        final EditText editB2 = dialog.findViewById(R.id.edit_b2);
        final EditText editB3 = dialog.findViewById(R.id.edit_b3);
        final EditText editB4 = dialog.findViewById(R.id.edit_b4);

        final EditText editC1 = dialog.findViewById(R.id.edit_c1);
        final EditText editC2 = dialog.findViewById(R.id.edit_c2);
        final EditText editC3 = dialog.findViewById(R.id.edit_c3);
        final EditText editC4 = dialog.findViewById(R.id.edit_c4);

        // get predicted string
        final String predictedString = response.optString("predictedString");

        // callback
        if (listener != null) {
            // Reported before any field is filled, so the listener sees the raw prediction even if
            // the user later cancels.
            listener.onOcrStringPrediction(predictedString);
        }

        // optString returns an empty string, not null, when the key is missing, so the fields then
        // stay as the layout defines them.
        if (predictedString != null) {

            // Dashes are stripped so the characters map in order onto the grid: "ABCD-EFGH-IJKL"
            // becomes "ABCDEFGHIJKL", giving A1='A', B1='E' and C4='L'. Characters past the
            // twelfth are ignored, and a shorter string fills only the leading fields.
            String string = predictedString.replace("-", "");

            if (editA1 != null && string.length() > 0) {
                editA1.setText(Character.toString(string.charAt(0)));
            }

            if (editA2 != null && string.length() > 1) {
                editA2.setText(Character.toString(string.charAt(1)));
            }

            if (editA3 != null && string.length() > 2) {
                editA3.setText(Character.toString(string.charAt(2)));
            }

            if (editA4 != null && string.length() > 3) {
                editA4.setText(Character.toString(string.charAt(3)));
            }

            if (editB1 != null && string.length() > 4) {
                editB1.setText(Character.toString(string.charAt(4)));
            }

            if (editB2 != null && string.length() > 5) {
                editB2.setText(Character.toString(string.charAt(5)));
            }

            if (editB3 != null && string.length() > 6) {
                editB3.setText(Character.toString(string.charAt(6)));
            }

            if (editB4 != null && string.length() > 7) {
                editB4.setText(Character.toString(string.charAt(7)));
            }

            if (editC1 != null && string.length() > 8) {
                editC1.setText(Character.toString(string.charAt(8)));
            }

            if (editC2 != null && string.length() > 9) {
                editC2.setText(Character.toString(string.charAt(9)));
            }

            if (editC3 != null && string.length() > 10) {
                editC3.setText(Character.toString(string.charAt(10)));
            }

            if (editC4 != null && string.length() > 11) {
                editC4.setText(Character.toString(string.charAt(11)));
            }
        }

        // automatically focus on the first element
        if (editA1 != null) {
            // Focus and watchers are set up after the prefill, so filling the fields does not
            // trigger focus jumps and the user starts editing at A1.
            editA1.requestFocus();
        }

        // Start watch the edit texts
        if (editA1 != null) {
            // Each field gets its own watcher, which advances focus along the layout's forward
            // chain.
            editA1.addTextChangedListener(new FocusAdvancingWatcher(dialog, editA1));
        }
        if (editA2 != null) {
            editA2.addTextChangedListener(new FocusAdvancingWatcher(dialog, editA2));
        }
        if (editA3 != null) {
            editA3.addTextChangedListener(new FocusAdvancingWatcher(dialog, editA3));
        }
        if (editA4 != null) {
            editA4.addTextChangedListener(new FocusAdvancingWatcher(dialog, editA4));
        }

        if (editB1 != null) {
            editB1.addTextChangedListener(new FocusAdvancingWatcher(dialog, editB1));
        }
        if (editB2 != null) {
            editB2.addTextChangedListener(new FocusAdvancingWatcher(dialog, editB2));
        }
        if (editB3 != null) {
            editB3.addTextChangedListener(new FocusAdvancingWatcher(dialog, editB3));
        }
        if (editB4 != null) {
            editB4.addTextChangedListener(new FocusAdvancingWatcher(dialog, editB4));
        }

        if (editC1 != null) {
            editC1.addTextChangedListener(new FocusAdvancingWatcher(dialog, editC1));
        }
        if (editC2 != null) {
            editC2.addTextChangedListener(new FocusAdvancingWatcher(dialog, editC2));
        }
        if (editC3 != null) {
            editC3.addTextChangedListener(new FocusAdvancingWatcher(dialog, editC3));
        }
        if (editC4 != null) {
            editC4.addTextChangedListener(new FocusAdvancingWatcher(dialog, editC4));
        }

        // The cancel path dismisses first, then notifies the listener.
        final Button button_negative = dialog.findViewById(R.id.negative);
        button_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (OcrRecapDialog.this.listener != null) {
                    OcrRecapDialog.this.listener.onOcrStringCancel();
                }
            }
        });

        // get confirmed string
        final Button button_positive = dialog.findViewById(R.id.positive);
        button_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmed string is rebuilt in the order A, B, C with a dash after the
                // fourth and eighth fields, whatever the fields hold. Twelve single characters
                // give "ABCD-EFGH-IJKL"; twelve empty fields give "--".
                dialog.dismiss();
                if (OcrRecapDialog.this.listener != null) {
                    String correctString = "";
                    if (editA1 != null) {
                        correctString += editA1.getText().toString();
                    }
                    if (editA2 != null) {
                        correctString += editA2.getText().toString();
                    }
                    if (editA3 != null) {
                        correctString += editA3.getText().toString();
                    }
                    if (editA4 != null) {
                        correctString += editA4.getText().toString();
                    }
                    correctString  += "-";
                    if (editB1 != null) {
                        correctString += editB1.getText().toString();
                    }
                    if (editB2 != null) {
                        correctString += editB2.getText().toString();
                    }
                    if (editB3 != null) {
                        correctString += editB3.getText().toString();
                    }
                    if (editB4 != null) {
                        correctString += editB4.getText().toString();
                    }
                    correctString  += "-";
                    if (editC1 != null) {
                        correctString += editC1.getText().toString();
                    }
                    if (editC2 != null) {
                        correctString += editC2.getText().toString();
                    }
                    if (editC3 != null) {
                        correctString += editC3.getText().toString();
                    }
                    if (editC4 != null) {
                        correctString += editC4.getText().toString();
                    }

                    // callback
                    OcrRecapDialog.this.listener.onOcrStringConfirmed(correctString, predictedString);

                    // correction only on training mode
                    if (OcrRecapDialog.this.trainingMode) {
                        // send correction to server
                        String id = response.optString("id");

                        // Reached only in training mode and only when a listener is set. The
                        // response's "id" names the record on the server, and the correction goes
                        // out on a background thread with no result reported back.
                        OcrServerConnector.getInstance().sendCorrection(id, correctString, predictedString);
                    }
                }
            }
        });

        // show the soft keyboard for the focused field
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Closing the dialog with Back or by dismissal notifies the listener of neither a confirm
        // nor a cancel.
        dialog.setOnKeyListener(this);
        dialog.setOnDismissListener(this);

        dialog.show();
    }

    /**
     * Does nothing; the cancel callback comes only from the negative button.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    /**
     * Dismisses on the release of Back, unless that release was canceled, and consumes it. Every
     * other key, including the Back press itself, falls through to the default handling.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {

                dialogInterface.dismiss();
                return true;
            }
        }
        return false;
    }
}
