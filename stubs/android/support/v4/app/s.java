/*
 * Stands in for the support library's Fragment under its obfuscated name android.support.v4.app.s
 * (the type the fragment manager's findFragmentById returns and transactions take).
 */
package android.support.v4.app;

public class s extends Fragment {
}
