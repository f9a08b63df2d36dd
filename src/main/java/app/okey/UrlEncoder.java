/*
 * Rewrites a string through a substitution chosen at random on each call, so the same input gives
 * varying output. encode picks one of ten fixed character tables and a shift character from that
 * table. Each character found in the table is replaced by the one lying the shift's distance
 * further along, wrapping at the end; other characters are kept unchanged. The result is one
 * marker character from a four-character set tied to the table, then the substituted text, then
 * the shift character.
 */
package app.okey;

import java.util.Random;

final class UrlEncoder {
	
	private Random random = new Random();
	
	/**
	 * Set by loadTable; encode reads it after choosing p.
	 */
	private String table = null;
	
	public UrlEncoder() {
	}
	
	// Substitutes characters through a randomly chosen table and shift; the table id is
	// prepended as a marker character and the shift character is appended.
	protected final String encode(String data) {
		
		int i = 0, p = 0, s = 0, k = 0;
		String secretIndexChar = "";
		String dataTemp = "";
		String newStrData = "";
		
		// nextInt may be negative, so the remainder lies in -9..9. abs maps it to 0..9, the cases
		// handled by loadTable and the marker switch.
		p = Math.abs(this.random.nextInt() % 10);
		this.loadTable(p);
		
		// s lies in 1..72, so position 0 of the table is never chosen as the shift character.
		s = Math.abs(this.random.nextInt() % 72) + 1;
		secretIndexChar = this.table.substring(s, s + 1);
		
		dataTemp = data;
		
		this.loadTable(p);
		
		for(i = 0; i < dataTemp.length(); i++) {
			
			if(this.containsChar(dataTemp.substring(i, i + 1))) {
				
				// The shift is taken as the position where table.indexOf finds the shift
				// character.
				newStrData += this.get(this.table.indexOf(secretIndexChar), dataTemp.substring(i, i + 1));
			}
			else {
				newStrData += dataTemp.substring(i, i + 1);
			}
		}
		
		dataTemp = newStrData;
		newStrData = "";
		
		// k lies in 0..3 and picks one of the four marker characters listed for table p.
		k = Math.abs(this.random.nextInt() % 4);
		
		switch(p) {
		
		case 0: newStrData += "aA8r".substring(k, k + 1);
			break;
		case 1: newStrData += "E1bz".substring(k, k + 1);
			break;
		case 2: newStrData += "w05c".substring(k, k + 1);
			break;
		case 3: newStrData += "domn".substring(k, k + 1);
			break;
		case 4: newStrData += "espZ".substring(k, k + 1);
			break;
		case 5: newStrData += "fOQK".substring(k, k + 1);
			break;
		case 6: newStrData += "gkSY".substring(k, k + 1);
			break;
		case 7: newStrData += "M4hL".substring(k, k + 1);
			break;
		case 8: newStrData += "i697".substring(k, k + 1);
			break;
		case 9: newStrData += "jJIN".substring(k, k + 1);
			break;
		}
		
		newStrData += dataTemp;
		newStrData += secretIndexChar;
		
		return newStrData;
	}
	
	private void loadTable(int n) {

		switch(n) {
		
		case 0: table = "aiqy.BJRZ7bjrz:CKS08cks?DLT19dlt-!EMU2emu_=FNV3fnv/(GOW4gow*)HPX5hpx;AIQY6";
			break;
		case 1: table = "_=FNV3fnv/(GOW4gow*)HPX5hpx;aiqy.BJRZ7bjrz:!EMU2emuAIQY6CKS08cks?DLT19dlt-";
			break;
		case 2: table = "yaiqJRZrz.B:CK7bjS08cks?DLT19dlt-!EMU2emu3fnv/(G_=FNVOW4gow*X5hpx;AIQY6)HP";
			break;
		case 3: table = ".BJks?D9dlt-!ERZ7bCKS08jrz:cMU2emu_=FNV3LT1fnv/(GOY6aiqyW4gow*)HPX5hpx;AIQ";
			break;
		case 4: table = "qybjrzai.BJRZ7:C19dKS08cksLTltu_=F?DNV-!EMU2em(GOW4g3fnv/ow*xIQ;AY6)5hpHPX";
			break;
		case 5: table = "X5h.B_=FNV3fn4gow*)HPv/(GOWJRZ7bjrz:!6CKS08px;aiqycks?DLT19dlt-EMU2emuAIQY";
			break;
		case 6: table = "ks?DL;AIQY=FN6)HPyB:CW4gow*X5hK7bT19dlt-!EMUu3fnv/(G_V2emOpxjSaiqJRZrz.08c";
			break;
		case 7: table = "Z7bC.Bt-!ERKSfnv/Jks?D9dlyW4g(GOY6a*)HPX5h;AIQiqowpx08jrz:cMU2emu_=FNV3LT1";
			break;
		case 8: table = "?DksL;=FAIQYN6yB)HP:CWX5h4gow*K7blt-T19d!EOpxV2emjSRZrzaiqJ.083fncMUuv/(_G";
			break;
		case 9: table = "EMgowU2emu_=FNV4*)H3fnv/(PXQGOWY6aiqy.BJC5hpx;AIKS08cks?DLT19dlt-RZ7bjrz:!";
			break;
		}
	}
	
	/**
	 * Example: a character at position 3 with a shift of 10 maps to position 13. Positions at or
	 * past the table length wrap through the modulo.
	 */
	private String get(int b, String string) {
		
		String strRpl = "";
		
		int indexOfStr = 0;
		
		indexOfStr = this.table.indexOf(string);
		
		indexOfStr += b;
		
		if(indexOfStr < 0) {
			
			indexOfStr += this.table.length();
		}
		else {
			indexOfStr %= this.table.length();
		}
		
		strRpl = this.table.substring(indexOfStr, indexOfStr + 1);
		
		return strRpl;
	}
	
	/**
	 * Linear scan that stops at the first match. encode uses it so that get is called only for
	 * characters present in the table.
	 */
	private boolean containsChar(String strChar) {
		
		int i = 0;
		
		boolean b = false;
		
		for(i = 0; i < this.table.length() && !b; i++) {
			
			if(strChar.equals(this.table.substring(i, i + 1))) {
				
				b = true;
			}
		}
		
		return b;
	}
}
