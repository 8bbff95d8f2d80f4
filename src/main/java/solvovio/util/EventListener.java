package solvovio.util;

/** Marker interface */
public interface EventListener { }
