package service;

/**
 * Starts the service: reads the inbox again and again until the process is stopped.
 */
public class Main {

    private static final long pause = 3000; //milliseconds between passes

    public static void main(String[] args) throws InterruptedException {
        Register register = new Register();
        while (true) {
            register.readSMS();
            // The pause comes after each pass, so the first pass runs at once.
            Thread.sleep(pause);
        }
    }
}
