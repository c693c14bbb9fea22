/*
 * Starts the program by building the tweaker window, which then shows itself.
 */
package QuabeLio;

public class Main {
	
	public static void main(String[] args) {
		new Window();
	}

}
