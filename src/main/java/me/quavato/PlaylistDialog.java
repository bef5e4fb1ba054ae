/*
 * Shows a dialog that asks for a playlist file name and returns the typed text through
 * getFileName. The overridden setOnDismissListener only stores the listener and does not register
 * it with the platform. So the callback runs only when OK is pressed, and Cancel, back or outside
 * taps close the dialog silently. getFileName reads the field set in onCreate, so it works only
 * after the dialog has been shown.
 */
package me.quavato;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PlaylistDialog extends Dialog {
	
	private DialogInterface.OnDismissListener _listener;
	
	private EditText editTextFileName;
	
	public PlaylistDialog(Context context) {
		super(context);
	}

	public String getFileName() {
		return editTextFileName.getText().toString();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_dialog);
        setTitle(R.string.dialog_text_player_filename);
       
        editTextFileName = (EditText) findViewById(R.id.playlist_file_name);
        
        // OK: notify the stored listener, then close
        Button button = (Button) findViewById(R.id.playlist_button_submit);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (_listener != null) {
					_listener.onDismiss(PlaylistDialog.this);
				}
				PlaylistDialog.this.dismiss();
			}
        	
        });
        
        // Cancel: close without notifying the listener
        button = (Button) findViewById(R.id.playlist_button_cancel);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PlaylistDialog.this.dismiss();
			}
        	
        });       
    }

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		// Not passed to super, so the platform never calls it on dismiss; only the OK click
		// handler does.
		this._listener = listener;
	}	
	
}
