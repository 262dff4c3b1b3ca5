// Stand-in for jp.wasabeef.recyclerview.animators.BaseItemAnimator (recyclerview-animators): the support library's default item animations.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

public abstract class BaseItemAnimator extends DefaultItemAnimator {
}
