import static harness.Emulator.num;

/** Starts GloftPOPZ as the README does and brings it to the places the tests begin from. */
final class GloftPOPZs {

	private GloftPOPZs() {
	}

	static void launch() throws Exception {
		harness.Emulator.launch("GloftPOPZ", 240, 320);
	}

	static int screen() throws Exception {
		return num("Battle", "screenId");
	}
}
