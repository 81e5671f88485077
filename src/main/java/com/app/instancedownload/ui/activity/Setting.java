/*
 * Theme picker screen whose radio buttons carry the theme name as their tag.
 */
package com.app.instancedownload.ui.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.app.instancedownload.R;
import com.app.instancedownload.util.Method;
import com.app.instancedownload.util.SPUtils;

/**
 * Chooses the light, system or dark theme: saved where Method.getThem reads it, and applied at
 * once.
 */
public class Setting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        RadioGroup themeGroup = findViewById(R.id.theme_group);
        // The button whose tag equals the saved theme is checked before the listener is attached,
        // so opening the screen neither saves nor applies anything.
        themeGroup.check(themeGroup.findViewWithTag(new Method().getThem()).getId());
        themeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String theme = (String) group.findViewById(checkedId).getTag();
            SPUtils.put(Method.THEME, theme);
            // Any tag other than light or dark, such as system, follows the device setting.
            // setDefaultNightMode recreates the running activities so the change shows at once.
            AppCompatDelegate.setDefaultNightMode(theme.equals("light") ? AppCompatDelegate.MODE_NIGHT_NO
                    : theme.equals("dark") ? AppCompatDelegate.MODE_NIGHT_YES
                    : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        });
    }
}
