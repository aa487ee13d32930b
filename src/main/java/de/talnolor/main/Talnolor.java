package de.talnolor.main;

/**
 * @deprecated use {@link TalnolorApp}
 */
@Deprecated
public class Talnolor extends TalnolorApp {
}
