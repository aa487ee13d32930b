package de.talnolor.main;

/**
 * These are the different types of pass state an item could have
 */
public enum PassState {
   /**
    * Returned when a row carries no stop time, so no comparison can be made.
    */
   UNKNOWN,
   /**
    * Means that the system`s time is past the stop`s departure time
    * --> pass state is PASSED
    */
   PASSED,
   /**
    * Means that the system`s time and the stop`s departure time are equal
    * --> pass state is PASSING
    */
   PASSING,
   /**
    * Means that the current system`s time is before the stop`s departure time
    * --> pass state is NOT_YET_PASSED
    */
   NOT_YET_PASSED;

}
