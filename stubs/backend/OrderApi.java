/*
 * STAND-IN (part of the backend stand-in, see Backend.java). SKELETON: to be written (issue 6).
 */
package backend;

class OrderApi {

    static void register(Backend b) {
    }
}
