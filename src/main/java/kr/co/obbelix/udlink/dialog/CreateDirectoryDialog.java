/*
 * Asks for a directory name and hands the typed text to a StringCallback. Touching outside does
 * not cancel it, and the listener is wired in onCreate once the content view exists.
 */
package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.StringCallback;

public class CreateDirectoryDialog extends ContainerDialog {
    private StringCallback callback = null;

    public CreateDirectoryDialog(Context context, StringCallback callback) {
        super(context);

        this.setCanceledOnTouchOutside(false);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_directory);

        this.callback = callback;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button button = (Button) findViewById(R.id.btnOk);
        final EditText input = (EditText) findViewById(R.id.editTextDirectoryName);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes to the callback untrimmed, even when empty. The dialog then
                // closes, with or without a callback.
                if(callback != null) {
                    String value = input.getText().toString();
                    callback.onMessage(value);
                }
                CreateDirectoryDialog.this.dismiss();
            }
        });
    }
}
