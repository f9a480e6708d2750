/*
 * Part of the stand-in of the pool's servers (see StandInServer).
 */
package com.valvomex.standin;

class WithdrawRoutes {
    static void register(StandInServer s) {
    }
}
