package ui;

import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Base of the app's activities. Its controller opens the system image picker; the picked image is
 * copied into the cache and handed to onActivityResult as request 1 with its path in "uri".
 */
public class BaseActivity extends AppCompatActivity {
    private static final int PICK_IMAGE = 2;

    public ResultCallback pendingCallback;
    public final Controller controller = new Controller();

    public final class Controller {
        public void launch() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            File copy = new File(getCacheDir(), "picked");
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                onActivityResult(1, RESULT_OK, new Intent().putExtra("uri", copy.getPath()));
            } catch (IOException e) {
                Log.e("BaseActivity", "Could not copy the picked image", e);
            }
        }
    }
}
