package jp.co.ralbedor.android.vallerex.license.androidTest;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity for LicenseTest <br/>
 * 
 */
public class LicenseTestActivity extends Activity 
{
    /** 
     * テスト用に追加 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {

    }
}
