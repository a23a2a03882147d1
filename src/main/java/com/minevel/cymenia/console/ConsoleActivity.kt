package com.minevel.cymenia.console

import cymenia.R
import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import android.view.View

/**
 * Each console button click replaces the fragment container and adds a new back stack entry, so
 * repeated clicks stack repeated console fragments.
 */
class ConsoleActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_console)
    setupConsoleButton()
  }

  private fun setupConsoleButton() {
    val consoleButton = findViewById<View>(R.id.console_button)
    // The button may be absent from the layout, in which case no listener is attached. Inside this
    // lambda, this is the activity, not the view.
    consoleButton?.setOnClickListener { onConsoleButtonClick(this, it) }
  }

  override fun onBackPressed() {
    // Pop the ConsoleFragment from the backstack if the user presses the system "Back"
    // button; with none left, Back goes on as usual and finishes the activity.
    if (!fragmentManager.popBackStackImmediate()) {
      super.onBackPressed()
    }
  }

  private fun showFragment(fragment: Fragment) {
    // Add this transaction to the backstack
    fragmentManager.beginTransaction()
        .replace(R.id.fragment_container, fragment)
        .addToBackStack(null)
        .commit()
  }

  companion object {
    private fun onConsoleButtonClick(activity: ConsoleActivity, view: View) {
      // Show the ConsoleFragment
      activity.showFragment(ConsoleFragment.newInstance())
    }
  }
}
