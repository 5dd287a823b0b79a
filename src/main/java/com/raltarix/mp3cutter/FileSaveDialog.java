/*
 * Shows a dialog where the user confirms or edits a file name, and reports the choice through a
 * Message supplied by the caller. The constructor fills the edit box with the original name, wires
 * the two buttons and raises the soft keyboard. The save handler puts the entered text into the
 * Message and sends it to its target, while cancel only closes the dialog. Both buttons hide the
 * keyboard again before dismissing.
 */
package com.raltarix.mp3cutter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.raltarix.mp4cutter.R;

public class FileSaveDialog  extends Dialog {

    public static final int FILE_KIND_MUSIC    = 0;

    private EditText mFilename;
    private String mOriginalName;
    private Message mResponse;

    private InputMethodManager imm;

    /**
     * The Message carries the EditText's Editable itself as obj, not a String copy, with arg1 set
     * to 0; sendToTarget hands it to the Handler the caller attached to that Message.
     */
    private View.OnClickListener saveListener =
        new View.OnClickListener() {
            public void onClick(View view) {
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                mResponse.obj = mFilename.getText();
                mResponse.arg1 = 0;
                mResponse.sendToTarget();
                dismiss();
            }
        };

    private View.OnClickListener cancelListener =
            new View.OnClickListener() {
                public void onClick(View view) {
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    dismiss();
                }
            };

    public FileSaveDialog(
    Context context, 
            Resources resources, 
            String originalName,
            Message response) {
        super(context);
        
        setContentView(R.layout.file_save);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mFilename = findViewById(R.id.filename);
        mOriginalName = originalName;
        setFilenameEditBoxFromName(false);  // set mFilename
        
        Button save = findViewById(R.id.save);
        save.setOnClickListener(saveListener);
        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(cancelListener);
        mResponse = response;
        
        mFilename.requestFocus();
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * With keepChanged false the box is always reset to the original name; with true it is reset
     * only while its text still equals that name, so user edits survive. The whole name is
     * selected, e.g. "song" selects 0 to 4, so the first keystroke replaces it.
     */
    private void setFilenameEditBoxFromName(boolean keepChanged) {
        if (keepChanged) {
            Editable finalName = mFilename.getText();
            if (!mOriginalName.contentEquals(finalName)) return;
        }
        mFilename.setText(mOriginalName);
        mFilename.setSelection(0, mOriginalName.length());
    }
}
