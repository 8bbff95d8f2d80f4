package solvovio.apps.annotation;

/**
 * Tag interface; it declares no members.
 */

interface HealthSensorClient {
}
