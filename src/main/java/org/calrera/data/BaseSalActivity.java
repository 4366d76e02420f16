package org.calrera.data;

import org.calrera.activities.BaseActivity;

/**
 * Base of the screens that show results of the data layer.
 */
public abstract class BaseSalActivity extends BaseActivity {
}
