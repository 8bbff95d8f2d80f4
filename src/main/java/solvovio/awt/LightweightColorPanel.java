package solvovio.awt;

/** Marker interface for lightweight color panels. */

public interface LightweightColorPanel {
}
