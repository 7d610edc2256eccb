package raltara.denoiseit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.handlers.ShowRateDialogInfoClickListener;

/**
 * The settings screen: its one control opens the rating dialog.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        findViewById(R.id.rate).setOnClickListener(new ShowRateDialogInfoClickListener(this));
    }
}
