/*
 * STAND-IN (part of the backend stand-in, see Backend.java). SKELETON: to be written (issue 7).
 */
package backend;

class ContentApi {

    static void register(Backend b) {
    }
}
