package kr.lanvalia.emateon.video;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts a program with a parameter string; a refused start (e.g. UAC) throws IOException. */
public class ShellExec {

	public Process execute(String prog, String param) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(prog);
		cmd.addAll(Arrays.asList(param.trim().split("\\s+")));
		return new ProcessBuilder(cmd).inheritIO().start();
	}
}
