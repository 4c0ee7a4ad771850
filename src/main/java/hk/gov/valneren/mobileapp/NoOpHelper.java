/*
 * Offers a static run method whose body is empty, so calling it does nothing.
 */
package hk.gov.valneren.mobileapp;

public class NoOpHelper {

    public static void run() {
    }
}
