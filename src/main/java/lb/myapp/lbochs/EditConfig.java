/*
 * Opens one text file named by the launching intent and either shows it read-only or lets the user
 * edit and save it. onCreate reads the whole file into a string. With viewType "help" it shows the
 * help file in a scrolling text view; otherwise it shows a Save button above an editor holding the
 * text. onClick writes the editor's text back to the same path and closes the activity only if the
 * write succeeds.
 */
package lb.myapp.lbochs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a text file: "config" edits and saves cfgFilePath, "help" shows helpCfgFilePath read-only.
 */
public class EditConfig extends Activity implements View.OnClickListener {

    /**
     * File read in onCreate and, in edit mode, overwritten by onClick.
     */
    public String path;
    /**
     * Stays null in help mode, because onCreate returns before creating it.
     */
    public EditText editor;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only the exact extra "help" selects the read-only view; any other value, or no extra,
        // opens the editor on cfgFilePath.
        boolean help = "help".equals(getIntent().getStringExtra("viewType"));
        path = getIntent().getStringExtra(help ? "helpCfgFilePath" : "cfgFilePath");
        setTitle(new File(path).getName());
        String text;
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // The buffer is sized to the file's current length, and readFully fills it or throws
            // an IOException if the file turns out shorter.
            byte[] data = new byte[(int) new File(path).length()];
            in.readFully(data);
            text = new String(data);
        }
        catch (IOException e) {
            // When the file cannot be read, its error message is shown in place of the contents.
            text = e.getMessage();
        }
        if (help) {
            ScrollView scroll = new ScrollView(this);
            TextView view = new TextView(this);
            view.setText(text);
            scroll.addView(view);
            setContentView(scroll);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button save = new Button(this);
        save.setId(View.generateViewId());
        save.setText("Save");
        save.setOnClickListener(this);
        layout.addView(save);
        editor = new EditText(this);
        editor.setText(text);
        // Height 0 with weight 1 makes the editor take all the height left below the Save button.
        layout.addView(editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        // The output stream truncates the file, so the whole text is rewritten.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(editor.getText().toString().getBytes());
            // Reached only after a successful write; on failure the toast shows and the activity
            // stays open with the edited text.
            finish();
        }
        catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
