/*
 * Shows three identifiers read from CymeNia's cache storage and lets the user clear that storage.
 * onCreateView keeps the inflated layout in rootView. onViewCreated then fills the labels from it
 * and wires the clear button. Clearing empties the storage and fills the labels again, so they
 * match the stored state.
 */
package com.minevel.cymenia.console

import cymenia.R
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.minevel.CymeNia

class ConsoleFragment : Fragment() {
  private val cymeNia: CymeNia = CymeNia.getInstance()
  /**
   * The cache storage is read from CymeNia only on first use, not when the fragment is constructed.
   */
  private val cacheStorage by lazy { cymeNia.cacheStorage }
  /**
   * This is null until onCreateView runs, so the null-safe lookups below find no views before
   * then.
   */
  private var rootView: View? = null

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    rootView = inflater.inflate(R.layout.fragment_console, container, false)
    return rootView
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    updateIdentifierLabels()
    val clearButton = rootView?.findViewById<View>(R.id.clear_button)
    clearButton?.setOnClickListener { onClearButtonClick(it) }
  }

  /**
   * Each label shows its cached string under a fixed key. When the key yields null, it shows the
   * unknown string resource instead. A view missing from the layout is skipped.
   */
  private fun updateIdentifierLabels() {
    val uuidView = rootView?.findViewById<TextView>(R.id.uuid_text)
    if (uuidView != null) {
      uuidView.text = cacheStorage.getString("cymeNiaUuid") ?: activity.getString(R.string.unknown)
    }
    val usidView = rootView?.findViewById<TextView>(R.id.usid_text)
    if (usidView != null) {
      usidView.text = cacheStorage.getString("cymeNiaUsid") ?: activity.getString(R.string.unknown)
    }

    val sidView = rootView?.findViewById<TextView>(R.id.sid_text)
    if (sidView != null) {
      sidView.text = cacheStorage.getString("cymeNiaSid") ?: activity.getString(R.string.unknown)
    }
  }

  /**
   * Labels are refreshed right after clearing so the screen does not keep showing the removed
   * values.
   */
  private fun onClearButtonClick(view: View) {
    cacheStorage.clear()
    updateIdentifierLabels()
  }

  companion object {
    fun newInstance(): ConsoleFragment {
      return ConsoleFragment()
    }
  }
}
