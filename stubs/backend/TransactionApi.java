/*
 * STAND-IN (part of the backend stand-in, see Backend.java). SKELETON: to be written (issue 5).
 */
package backend;

class TransactionApi {

    static void register(Backend b) {
    }
}
