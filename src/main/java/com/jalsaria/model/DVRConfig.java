/*
 * Parses a device's configuration menu, delivered as HTML table rows, into a fixed array of
 * ConfigOption entries and then derives per-chip PPS figures from it. Rejected options are dropped
 * together with their deeper children. parsingCoinfigHTML must run first, with a DVRLogin already
 * parsed, because it supplies the model ID, total PPS and channel count. The lookup methods scan
 * only the first getConfigCount entries. The static isDG8x2Stream flag is shared by every instance
 * and changes both the chip count and the channel-to-chip mapping for model 8.
 */
package com.jalsaria.model;

import java.lang.reflect.Array;

public class DVRConfig {

	public static final int PARSER_EXCEPTION_HAPPENS = -1;
	public static final int PARSER_SUCCESS 			 = 0;
	public static final int PARSER_NULL_DATA         = 1;
	public static final int PARSER_WRONG_DATA        = 2;
	
	/**
	 * Set only while parsing a model 8 config and read by the static chip helpers, so the most
	 * recent model 8 parse decides their answers for every instance.
	 */
	private static boolean isDG8x2Stream             = false;
	
	
	private final int tableMax = 300;
	ConfigOption[] configOptions = new ConfigOption[tableMax];
	
	private int totalConfigCount = 0;
	
	/**
	 * Summed PPS per chip (first index, up to four chips) and per time slot (second index, three
	 * slots), filled from the "Normal PPS" option.
	 */
	private float currentPPSOfChipByTime[][] = new float[4][3];	
	private float maxPPSPerChip = 0;
	
	private int modelID = 0;
	
	private boolean dataAvailable = false;
	
	/**
	 * Level of the last rejected option while the rows nested under it are being dropped; -1 means
	 * nothing is being skipped.
	 */
	private int skipLevel = -1;
	
	
	/**
	 * parse the data response from the camera
	 * 
	 * @param configStr: raw data of the configuration
	 * @param dvrLogin: login information
	 * @return PARSER_SUCCESS if successful
	 * 		   PARSER_WRONG_DATA if receive wrong data
	 */
	public int parsingCoinfigHTML(String configStr, DVRLogin dvrLogin){
		
		if( configStr == null ){
			return PARSER_NULL_DATA;
		}
		
		totalConfigCount = 0;
		// Rows start after the header row that ends in this marker; without the marker the data is
		// rejected before any option is touched.
		int parsePos = configStr.indexOf("LangItem1</td></tr>");
		
		if( parsePos == -1 ) {
			return PARSER_WRONG_DATA;
		} else {
			parsePos += "LangItem1</td></tr>".length();
		}
		
		modelID = dvrLogin.getModelID();
		float totalPPS = dvrLogin.getTotalPPS();
		int channelSum = dvrLogin.getChannelNum();
		
		try {
			int i;
			// A fresh ConfigOption is made on each pass, so a rejected option's slot is
			// overwritten on the retry, and the pass that finds no more rows still leaves a new
			// empty object at index i.
			for(i = 0 ; i < tableMax; i++){
				configOptions[i] = new ConfigOption();
				int start = configStr.indexOf("<tr><td>", parsePos);
				if( start == -1 ) break;
				
				int end   = configStr.indexOf("</td><td>",parsePos);
				configOptions[i].name = configStr.substring(start+8, end);
				
				// The level is the position of '[' in the cell text, that is, how many characters
				// come before it. The name becomes the text between '[' and the last character, so
				// "  [Record]" gives level 2 and name "Record".
				configOptions[i].level  = (short)(configOptions[i].name.indexOf("["));
				configOptions[i].name = configOptions[i].name.substring(configOptions[i].level + 1, configOptions[i].name.length()-1);		
				if (configOptions[i].name.trim().equals("Activated")) {
					// Do nothing
				}
				
				// Two top-level entries in a row mean the earlier one has nothing nested under it,
				// so it is renamed; i-1 is always the last kept entry, because rejected rows reuse
				// their slot.
				if (i != 0 && configOptions[i].level == 0 && configOptions[i].level == configOptions[i - 1].level) {
					configOptions[i - 1].name = "Empty Level";
				}
				
				// Each cell ends at the next 9-character "</td><td>" separator, so the next cell
				// starts 9 past it; a missing separator gives -1, substring throws, and the catch
				// handles it.
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				configOptions[i].value = configStr.substring(parsePos, end);
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				configOptions[i].items = configStr.substring(parsePos, end);
					
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				// An empty cell leaves the numeric field at its default instead of parsing an
				// empty string.
				if(end != parsePos){
					configOptions[i].itemsCount = Integer.parseInt(configStr.substring(parsePos, end));
				}
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				configOptions[i].type = configStr.substring(parsePos, end);
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				if(end != parsePos){
					// min, max and delta have one character trimmed from each end before parsing,
					// unlike itemsCount and enable.
					configOptions[i].min = Long.parseLong(configStr.substring(parsePos+1, end-1));
				}
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				if(end != parsePos){
					configOptions[i].max = Long.parseLong(configStr.substring(parsePos+1, end-1));
				}
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				if(end != parsePos){
					configOptions[i].delta = Short.parseShort(configStr.substring(parsePos+1, end-1));
				}
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				if(end != parsePos){
					configOptions[i].enable  = Short.parseShort(configStr.substring(parsePos, end));
				}
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				configOptions[i].unit = configStr.substring(parsePos, end);
				
				parsePos = end+9;
				end = configStr.indexOf("</td><td>",parsePos);
				configOptions[i].langName1 = configStr.substring(parsePos, end);
				
				parsePos = end+9;
				// The last cell of a row ends at the row close rather than at a cell separator.
				end = configStr.indexOf("</td></tr>",parsePos);
				configOptions[i].langItem1= configStr.substring(parsePos, end);
				
				// Runs before the skip and validity checks, so it runs for every row, including
				// rows dropped afterwards.
				configOptions[i].parseOption();
				
				// While skipping, rows deeper than the rejected option are discarded by
				// decrementing i so their slot is reused. The first row at the same or a shallower
				// level ends the skip and still faces the validity check below. For example,
				// rejecting a level 1 "Motion Detect" drops its level 2 and 3 rows, and the next
				// level 1 row is kept if valid.
				if (skipLevel != -1) {
					if (configOptions[i].level <= skipLevel) {
						skipLevel = -1;
					} else {
						i--;
						continue;
					}
				}
				
				// A rejected name or type starts a skip at this row's level, and this row's own
				// slot is reused too.
				if (!checkValidName(configOptions[i].name) || !checkValidType(configOptions[i].type)) {
					skipLevel = configOptions[i].level;
					i--;
					continue;
				}
			}
			
			// The break happens before i is incremented, so i equals the number of kept options;
			// if the table fills, the loop ends with i at tableMax.
			totalConfigCount = i;
			
			// The dual-stream flag must be set before the chip count and channel mapping below,
			// because both read it for model 8.
			if (modelID == 8) {
				isDG8x2Stream = checkDG8x2Stream();
			}			
			
			// Example: 400 total PPS on model 35 (four chips) gives 100 PPS per chip.
			maxPPSPerChip = totalPPS / getChipNumByModel(modelID);
			initCurrentPPSRecord(channelSum);
		} catch (Exception e) {
			System.out.println("Error happens while parsing menu config data");
			return PARSER_EXCEPTION_HAPPENS;
		}
		
		dataAvailable = true;
		return PARSER_SUCCESS;
	}
	
	public boolean isAvailable() {
		return dataAvailable;
	}
	
	/**
	 * Clears the kept options, the PPS totals and the per-chip maximum so the object reads as
	 * empty until the next successful parse; modelID is not cleared.
	 */
	public void reset() {
		for(int i = 0 ; i < totalConfigCount ; i++){
			configOptions[i] = null;
		}
		totalConfigCount = 0;

		for (int i = 0; i < 4; i++) {
			for(int j = 0; j < 3; j++) {
				currentPPSOfChipByTime[i][j] = 0;
			}
		}
		
		maxPPSPerChip = 0;
		
		System.gc();
		
		dataAvailable = false;
	}
	
	public ConfigOption[] getConfigOptions(){
		return configOptions;
	}
	
	public int getConfigCount(){
		return totalConfigCount;
	}
	
	/**
	 * Returns true only when "Max Rec. PPS" equals the figure paired with the selected recording
	 * resolution, e.g. "720*576" with 50 or "352*240" with 240. It returns at the first "Max Rec.
	 * PPS" using whatever resolution was seen before it, so "Record Resolution" must come earlier
	 * in the list. It returns false if that option is absent.
	 */
	public boolean checkDG8x2Stream() {
		
		int resolution = -1;
		for (int i = 0; i < totalConfigCount; i++) {
			if (configOptions[i].name.equals("Record Resolution")) {
				// The selected value is an index into the option's item list, whose text is the
				// resolution.
				int resolution_index = Integer.parseInt(configOptions[i].valueArray[0]);
				if (configOptions[i].itemsArray[resolution_index].equals("720*576")) {
					resolution = 0;
				} else if (configOptions[i].itemsArray[resolution_index].equals("720*480")) {
					resolution = 1;
				} else if (configOptions[i].itemsArray[resolution_index].equals("720*288")) {
					resolution = 2;
				} else if (configOptions[i].itemsArray[resolution_index].equals("720*240")) {
					resolution = 3;
				} else if (configOptions[i].itemsArray[resolution_index].equals("352*288")) {
					resolution = 4;
				} else if (configOptions[i].itemsArray[resolution_index].equals("352*240")) {
					resolution = 5;
				} else {
					resolution = -1;
				}
			} else if (configOptions[i].name.equals("Max Rec. PPS")) {
				int max_pps = Integer.parseInt(configOptions[i].valueArray[0]);
				switch (resolution) {
					case 0: return max_pps == 50;
					case 1: return max_pps == 60;
					case 2: return max_pps == 100;
					case 3: return max_pps == 120;
					case 4: return max_pps == 200;
					case 5: return max_pps == 240;
					default: return false;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * The "Normal PPS" option holds three values per channel, one per time slot, so itemsCount/3
	 * is the channel count. Each value indexes itemsArray, whose text is the PPS figure that gets
	 * added to the chip's slot. Example: with itemsCount 12 on model 33, channel 3 (k=2) reads
	 * values 6 to 8 and adds them to chip 1. Only the first "Normal PPS" option is used.
	 */
	public void initCurrentPPSRecord(int channelSum) {
		for(int i = 0; i < 4; i++) {
			for(int j = 0; j < 3; j++) {
				currentPPSOfChipByTime[i][j] = 0;
			}
		}
		for(int i = 0; i < totalConfigCount; i++){
			if (configOptions[i].name.equals("Normal PPS")) {
				for (int k = 0; k < configOptions[i].itemsCount/3; k++) {					
					int chipNo = getChipOfChannel(k+1, modelID, channelSum);
					for (int l = 0; l < 3; l++) {						
						int value = Integer.parseInt(configOptions[i].valueArray[k*3+l]);
						currentPPSOfChipByTime[chipNo][l] += Float.parseFloat(configOptions[i].itemsArray[value]);
					}
				}
				
				break;
			}
		}
		
	}
	
	public float getMaxPPSPerChip() {
		return maxPPSPerChip;
	}
	
	/**
	 * Returns the first value of the first option named "Preset Config" or "Global Configuration",
	 * or -1 when neither exists.
	 */
	public int getPresetConfigValue(){
		int i;
		int presetConfigValue = -1;
		
		for( i = 0 ; i < totalConfigCount ; i++){
			if( configOptions[i].name.equals("Preset Config") || configOptions[i].name.equals("Global Configuration")) {
				presetConfigValue = Integer.parseInt(configOptions[i].valueArray[0]);
				break;
			}
		}
		return presetConfigValue;
	}
	
	/**
	 * Returns the first value of the "Data Lifetime Mode" option, or -1 when it is absent.
	 */
	public int getDataLifetimeModeValue(){
		int i;
		int dataLifetimeModeValue = -1;
		
		for( i = 0 ; i < totalConfigCount ; i++){
			if( configOptions[i].name.equals("Data Lifetime Mode")) {
				dataLifetimeModeValue = Integer.parseInt(configOptions[i].valueArray[0]);
				break;
			}
		}
		return dataLifetimeModeValue;
	}
	
	public float getCurrentPPSofChipByTime(int chipNo, int timeIndex) {
		return currentPPSOfChipByTime[chipNo][timeIndex];
	}
	
	/**
	 * Indexes are not checked, so chipNo must be 0-3 and timeIndex 0-2; the int value is stored as
	 * a float.
	 */
	public void setCurrentPPSofChipByTime(int chipNo, int timeIndex, int value) {
		currentPPSOfChipByTime[chipNo][timeIndex] = value;
	}
	
	/**
	 * Maps a 1-based channel to a chip index from 0 to 3. Model 33 alternates chips by parity.
	 * Model 35 does the same for channels 1-7, then uses chips 2 and 3 from channel 8 on, so
	 * channel 9 gives chip 3. Model 8 puts channels 1-4 on chip 0. In DG8x2 mode it puts the rest
	 * on chip 0 up to channelSum/2 and on chip 1 above that, so channel 9 of 16 gives chip 1.
	 */
	public static int getChipOfChannel(int channelIndex, int modelID, int channelSum) {
		switch (modelID)
		{
			case 8: 
				if (channelIndex <= 4) { // normal channel
					return 0;
					
				} else { // Dual Stream mode or Sub Stream
					if (isDG8x2Stream) {
						if (channelIndex <= channelSum/2)
							return 0;
						else
							return 1;
					} else
						return 0;
				}
			case 33: return channelIndex % 2;
			case 35:
				if (channelIndex < 8) {
					return channelIndex % 2;
				} else {
					return channelIndex % 2 + 2;
				}						
			default: return 0;
		}
	}
	
	/**
	 * Divisor for maxPPSPerChip; it is never zero and matches the chip indexes getChipOfChannel
	 * can return for the same model.
	 */
	public static int getChipNumByModel(int modelID) {
		int chipNum = 0;
		
		switch(modelID) {
			case 8:  
				if (isDG8x2Stream) {
					chipNum = 2; 
				} else {
					chipNum = 1;
				}
				break;
			case 33: chipNum = 2; break;
			case 35: chipNum = 4; break;
			default: chipNum = 1;
		}
		
		return chipNum;
	}
	
	/**
	 * Exact, case-sensitive match; a listed name makes parsingCoinfigHTML drop the option and
	 * every deeper row under it.
	 */
	private boolean checkValidName(String name) {
		String invalidNames[] = {"Language", "Privacy Mask Select", "ezDDNS", "Date/Time", "Data Lifetime Setup",
								"RS485 Setup", "User Management", "OSD Transparency", "Dome Protocol", "Dome ID", 
								"Brightness", "Contrast", "Saturation", "Hue", "Covert/Privacy Mask", 
								"Hidden/Privacy Mask", "Hidden", "Covert", "Adjust Video", "Audio Association", 
								"Record Mode Setup", "Sequence Setup", "Event Full Screen", "Motion Detect", "Detection Config", 
								"Total Size", "Free Size", "Avail. Rec Time", "Est. Rec Period", "POS Setup", 
								"Shutdown", "Schedule Table", "Holiday Setup", "Audio Output/Key Beep", "UPS Setup", 
								"Per Camera Config", "Recording Schedule Setup", "Clear Data", "Day ABR (KByte)", "Night ABR (KByte)",
								"Weekend ABR (KByte)", "Reboot", "Network", "Stream", "Mouse Sensitivity"};
		
		for (int i = 0; i < invalidNames.length; i++) {
			if (name.equals(invalidNames[i])) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Exact, case-sensitive match; a listed type drops the option and its nested rows, just as a
	 * listed name does.
	 */
	private boolean checkValidType(String type) {
		String invalidTypes[] = {"NONE", "DOIT", "CALLBACK", "RESOLUTION"};
		
		for (int i = 0; i < invalidTypes.length; i++) {
			if (type.equals(invalidTypes[i])) {
				return false;
			}
		}
		
		return true;
	}
}
