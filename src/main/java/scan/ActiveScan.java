package scan;

/** Set by a running scan; the service only asks whether one is set. */
public interface ActiveScan {}
