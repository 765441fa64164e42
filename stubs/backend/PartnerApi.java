/*
 * STAND-IN (part of the backend stand-in, see Backend.java). SKELETON: to be written (issue 4).
 */
package backend;

class PartnerApi {

    static void register(Backend b) {
    }
}
