/*
 * Part of the stand-in of the pool's servers (see StandInServer).
 */
package com.valvomex.standin;

class CalculatorRoutes {
    static void register(StandInServer s) {
    }
}
