// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.plugin.editing;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import androidx.annotation.NonNull;

public class TextInputPlugin {
    @NonNull
    private InputMethodManager mImm;

    public TextInputPlugin(@NonNull View view) {
        mImm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @NonNull
    public InputMethodManager getInputMethodManager() {
        return mImm;
    }
}
