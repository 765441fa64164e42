/*
 * STAND-IN (part of the backend stand-in, see Backend.java). SKELETON: to be written (issue 3).
 */
package backend;

class DriverApi {

    static void register(Backend b) {
    }
}
