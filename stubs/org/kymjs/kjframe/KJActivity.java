/* Stand-in for KJFrame's KJActivity (org.kymjs.kjframe): onCreate sets aty, then calls setRootView() and initWidget(). */
package org.kymjs.kjframe;

import android.app.Activity;
import android.os.Bundle;

public class KJActivity extends Activity {

    protected Activity aty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aty = this;
        setRootView();
        initWidget();
    }

    public void setRootView() {
    }

    public void initWidget() {
    }
}
