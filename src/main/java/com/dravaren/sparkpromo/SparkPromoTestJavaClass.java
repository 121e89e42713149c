package com.dravaren.sparkpromo;

/**
 * Object SparkPromo hands to the engine for its Java bridge tests; it carries no members yet.
 */
public class SparkPromoTestJavaClass {

    /**
     * Takes no arguments and sets nothing, so every instance is alike.
     */
    public SparkPromoTestJavaClass() {
    }
}
