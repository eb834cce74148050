/*
 * Stand-in for the reader host program's main screen (io.legado.app), which this project builds on
 * and cannot have. Of its tabs, this project holds only "My"; the screen shows a container for it.
 */
package io.legado.app.ui.main

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.legado.app.R
import io.legado.app.ui.main.my.MyFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.main_container })
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.main_container, MyFragment()).commit()
        }
    }
}
