/*
 * Landing screen where the user picks Pro or Enterprise before MainActivity starts. onCreate
 * initialises FileUtil, sets the PDF document key and resets both mode flags to "false". Each
 * button then sets its own mode flag to "true" and the other to "false", opens MainActivity and
 * finishes this screen.
 */
package net.qualavik.naturalforms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;

public class StartupMainActivity extends NaturalFormsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // FileUtil is initialised first, so file paths are ready before any other startup work.
        FileUtil.initialize(this);
        // Set the PDF key on startup for Pro / Enterprise
        NaturalFormsApplication.setPdfDocumentKey();

        setContentView(R.layout.landing);
        Button buttonPro = (Button) findViewById(R.id.proButton);
        Button buttonEnterprise = (Button) findViewById(R.id.entButton);


        // The Pro button stores pro mode as "true" and enterprise mode as "false", then hands over
        // to MainActivity.
        buttonPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "false");
                SharedPreferenceManager.setPreference(R.string.preference_in_pro_mode, "true");
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                // Finishing this activity keeps the landing screen out of the back stack.
                StartupMainActivity.this.finish();
            }
        });

        // The Enterprise button stores the opposite pair of flags before opening MainActivity.
        buttonEnterprise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "true");
                SharedPreferenceManager.setPreference(R.string.preference_in_pro_mode, "false");

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                StartupMainActivity.this.finish();
            }
        });

        TextView linkText = (TextView) findViewById(R.id.naturalFormsAppLink);
        // Makes links in the app link text respond to taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());

        // Neither mode is set until the user picks one.
        SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "false");
        // This reset runs in onCreate, before any click, so only a button press can set either
        // mode flag to "true".
        SharedPreferenceManager.setPreference(R.string.preference_in_pro_mode, "false");
    }

}
