/*
 * Abstract base that pairs AndromoActivity with list item-click handling; subclasses supply
 * onItemClick.
 */
package com.evvono.quran.Pashto.translation;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {}
