/*
 * STAND-IN (part of the backend stand-in, see Backend.java). SKELETON: to be written (issue 8).
 */
package backend;

class MessageApi {

    static void register(Backend b) {
    }
}
