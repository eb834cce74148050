package es.cylatro.vocalizertts;

public final class R {
    private R() {}
}
