// Stands in for the support library's android.support.v4.preference.PreferenceFragment, which no registry serves: the served preferencefragment library's class does its work.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
