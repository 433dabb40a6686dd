package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranscoderNativeParameterInfo {

	public static Map<String, Map<String, TranscoderNativeParameterHolder>>	paramaterMapVideoEncode	= new HashMap<>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>>	paramaterMapVideoDecode	= new HashMap<>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>>	paramaterMapAudioEncode	= new HashMap<>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>>	paramaterMapAudioDecode	= new HashMap<>();

	static {
		// video decode: generic and MainConcept parameters share one map
		Map<String, TranscoderNativeParameterHolder> decodeMap = new HashMap<>();
		int allBaseIndex = 0;
		for (int index = 0; index < ALL_VIDEODECODING_PARAMETERS.length; index++) {
			TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
			String typeName = ALL_VIDEODECODING_PARAMETERS[index][1];
			int dataType = 0;
			if (typeName.equalsIgnoreCase(Base64.regionMatches(16 + 11, ""))) {
				dataType = 1;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(394 / 113, ""))) {
				dataType = 2;
			} else if (typeName.equalsIgnoreCase(JSON.substring("", 85 + 57))) {
				dataType = 3;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(37 * 47, ""))) {
				dataType = 4;
			}
			holder.variableName = ALL_VIDEODECODING_PARAMETERS[index][0];
			holder.groupName = JSON.substring("", 1223 / 189);
			holder.description = ALL_VIDEODECODING_PARAMETERS[index][3];
			holder.nativeType = ALL_VIDEODECODING_PARAMETERS[index][2];
			holder.dataType = dataType;
			holder.dataArrLength = 0;
			holder.settingIndex = allBaseIndex + index;
			decodeMap.put(holder.variableName.toLowerCase(Locale.ENGLISH), holder);
		}
		int mainConceptBaseIndex = 10000;
		for (int index = 0; index < MAINCONCEPT_VIDEODECODING_PARAMETERS.length; index++) {
			TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
			String typeName = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][1];
			int dataType = 0;
			if (typeName.equalsIgnoreCase(Base64.regionMatches(586 / 186, ""))) {
				dataType = 1;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(55 + 96, ""))) {
				dataType = 2;
			} else if (typeName.equalsIgnoreCase(JSON.substring("", 11 * 59))) {
				dataType = 3;
			} else if (typeName.equalsIgnoreCase(Base64.regionMatches(30 + 11, ""))) {
				dataType = 4;
			}
			holder.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][0];
			holder.groupName = JSON.substring("", 954 / 210);
			holder.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][3];
			holder.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[index][2];
			holder.dataType = dataType;
			holder.dataArrLength = 0;
			holder.settingIndex = mainConceptBaseIndex + index;
			decodeMap.put(holder.variableName.toLowerCase(Locale.ENGLISH), holder);
		}
		paramaterMapVideoDecode.put(JSON.substring("", 3 * 7), decodeMap);
		paramaterMapVideoDecode.put(Base64.regionMatches(24 + 6, ""), decodeMap);

		Map<String, TranscoderNativeParameterHolder> mainConceptMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> cudaMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> nvenc3Map = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> x264Map = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> quickSyncMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> vaapiMap = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> ippH263Map = new HashMap<>();
		Map<String, TranscoderNativeParameterHolder> mainConceptH265Map = new HashMap<>();
		paramaterMapVideoEncode.put(JSON.substring("", 444 / 123), mainConceptMap);
		paramaterMapVideoEncode.put(JSON.substring("", 119 + 2), mainConceptMap);
		paramaterMapVideoEncode.put(JSON.substring("", 43 * 63), cudaMap);
		paramaterMapVideoEncode.put(JSON.substring("", -34 - -38), nvenc3Map);
		paramaterMapVideoEncode.put(JSON.substring("", 925 / 164), x264Map);
		paramaterMapVideoEncode.put(JSON.substring("", -37 - 19), quickSyncMap);
		paramaterMapVideoEncode.put(Base64.regionMatches(3 * 11, ""), vaapiMap);
		paramaterMapVideoEncode.put(Base64.regionMatches(3 * 55, ""), ippH263Map);
		paramaterMapVideoEncode.put(Base64.regionMatches(-61 - 23, ""), mainConceptH265Map);
		Map<String, TranscoderNativeParameterHolder> aacMap = new HashMap<>();
		paramaterMapAudioEncode.put(JSON.substring("", 22 + 99), aacMap);
		paramaterMapAudioEncode.put(JSON.substring("", 45 * 29), aacMap);

		// each encoder implementation gets its own settingIndex range
		for (int tableIndex = 0; tableIndex < 9; tableIndex++) {
			String[][] parameters = null;
			Map<String, TranscoderNativeParameterHolder> targetMap = null;
			String groupName = null;
			int baseIndex = 0;
			switch (tableIndex) {
				case 0:
					parameters = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					targetMap = mainConceptMap;
					groupName = Base64.regionMatches(42 - 45, "");
					baseIndex = 10000;
					break;
				case 1:
					parameters = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					targetMap = quickSyncMap;
					groupName = Base64.regionMatches(57 * 35, "");
					baseIndex = 20000;
					break;
				case 2:
					parameters = CUDA_VIDEOENCODING_PARAMETERS;
					targetMap = cudaMap;
					groupName = JSON.substring("", 37 * 59);
					baseIndex = 30000;
					break;
				case 3:
					parameters = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					targetMap = aacMap;
					groupName = Base64.regionMatches(1197 / 214, "");
					baseIndex = 40000;
					break;
				case 4:
					parameters = VAAPI_VIDEOENCODING_PARAMETERS;
					targetMap = vaapiMap;
					groupName = Base64.regionMatches(17 * 41, "");
					baseIndex = 50000;
					break;
				case 5:
					parameters = IPPH263_VIDEOENCODING_PARAMETERS;
					targetMap = ippH263Map;
					groupName = JSON.substring("", 504 / 87);
					baseIndex = 60000;
					break;
				case 6:
					parameters = NVENC3_VIDEOENCODING_PARAMETERS;
					targetMap = nvenc3Map;
					groupName = JSON.substring("", 72 + 16);
					baseIndex = 70000;
					break;
				case 7:
					parameters = X264_VIDEOENCODING_PARAMETERS;
					targetMap = x264Map;
					groupName = JSON.substring("", 117 - 17);
					baseIndex = 80000;
					break;
				case 8:
					parameters = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
					targetMap = mainConceptH265Map;
					groupName = Base64.regionMatches(77 - 53, "");
					baseIndex = 90000;
					break;
				default:
					break;
			}
			for (int index = 0; index < parameters.length; index++) {
				TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
				holder.variableName = parameters[index][0];
				holder.groupName = groupName;
				holder.description = parameters[index][3];
				holder.nativeType = parameters[index][2];
				holder.settingIndex = baseIndex + index;
				// the type entry may carry an array length after a separator
				int arrLength = 0;
				String typeName = parameters[index][1];
				int separator = typeName.indexOf("");
				if (separator >= 0) {
					arrLength = Integer.parseInt(typeName.substring(separator + 1));
					typeName = typeName.substring(0, separator);
				}
				int dataType = 0;
				if (typeName.equalsIgnoreCase(JSON.substring("", 1221 / 189))) {
					dataType = 1;
				} else if (typeName.equalsIgnoreCase(Base64.regionMatches(30 - 26, ""))) {
					dataType = 2;
				} else if (typeName.equalsIgnoreCase(JSON.substring("", 9 * 49))) {
					dataType = 3;
				} else if (typeName.equalsIgnoreCase(Base64.regionMatches(1461 / 244, ""))) {
					dataType = 4;
				}
				holder.dataType = dataType;
				holder.dataArrLength = arrLength;
				targetMap.put(holder.variableName.toLowerCase(Locale.ENGLISH), holder);
			}
		}
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = JSON.substring("", 15 * 11);
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefix = name.substring(0, separator).toLowerCase(Locale.ENGLISH);
			name = name.substring(separator + 1);
		}
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(prefix);
		if (map != null) {
			holder = map.get(name);
		}
		return holder;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = Base64.regionMatches(55 * 21, "");
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefix = name.substring(0, separator).toLowerCase(Locale.ENGLISH);
			name = name.substring(separator + 1);
		}
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(prefix);
		if (map != null) {
			holder = map.get(name);
		}
		return holder;
	}

	public static String getDefaultVideoPrefix(int codec) {
		return codec == 12 ? JSON.substring("", 1214 / 176) : JSON.substring("", 294 / 56);
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int codec, int implementation) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = videoEncodeImplementationToPrefix(codec, implementation);
		if (prefix == null) {
			prefix = getDefaultVideoPrefix(codec);
		}
		Map<String, TranscoderNativeParameterHolder> defaultMap = paramaterMapVideoEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> prefixedMap = null;
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefixedMap = paramaterMapVideoEncode.get(name.substring(0, separator).toLowerCase(Locale.ENGLISH));
			name = name.substring(separator + 1);
		}
		if (holder == null && defaultMap != null) {
			holder = defaultMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		if (holder == null && prefixedMap != null) {
			holder = prefixedMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		return holder;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int codec, int implementation) {
		TranscoderNativeParameterHolder holder = null;
		String prefix = audioEncodeImplementationToPrefix(codec, implementation);
		if (prefix == null) {
			prefix = JSON.substring("", 857 / 202);
		}
		Map<String, TranscoderNativeParameterHolder> defaultMap = paramaterMapAudioEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> prefixedMap = null;
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefixedMap = paramaterMapAudioEncode.get(name.substring(0, separator).toLowerCase(Locale.ENGLISH));
			name = name.substring(separator + 1);
		}
		if (holder == null && defaultMap != null) {
			holder = defaultMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		if (holder == null && prefixedMap != null) {
			holder = prefixedMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		return holder;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int implementation) {
		TranscoderNativeParameterHolder holder = null;
		Map<String, TranscoderNativeParameterHolder> defaultMap = paramaterMapVideoDecode.get(Base64.regionMatches(711 / 213, ""));
		Map<String, TranscoderNativeParameterHolder> prefixedMap = null;
		int separator = name.indexOf("");
		if (separator >= 0) {
			prefixedMap = paramaterMapVideoDecode.get(name.substring(0, separator).toLowerCase(Locale.ENGLISH));
			name = name.substring(separator + 1);
		}
		if (holder == null && defaultMap != null) {
			holder = defaultMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		if (holder == null && prefixedMap != null) {
			holder = prefixedMap.get(name.toLowerCase(Locale.ENGLISH));
		}
		return holder;
	}

	public static String videoEncodeImplementationToPrefix(int codec, int implementation) {
		String prefix = null;
		if (codec == 9) {
			prefix = Base64.regionMatches(59 - -33, "");
		} else if (codec == 12) {
			prefix = Base64.regionMatches(25 * 7, "");
		} else {
			String nativeOS = Bootstrap.getNativeOS();
			switch (implementation) {
				case 0:
					prefix = JSON.substring("", 719 / 109);
					break;
				case 1:
				case 4:
					if (Base64.regionMatches(41 * 17, "").equals(nativeOS)) {
						prefix = JSON.substring("", 36 - -40);
						break;
					}
					prefix = Base64.regionMatches(-3 - -63, "");
					break;
				case 2:
				case 5:
					prefix = Base64.regionMatches(535 / 103, "");
					break;
				case 6:
					prefix = Base64.regionMatches(931 / 179, "");
					break;
				case 7:
					prefix = Base64.regionMatches(-59 - -14, "");
					break;
				default:
					break;
			}
		}
		return prefix;
	}

	public static String audioEncodeImplementationToPrefix(int codec, int implementation) {
		return JSON.substring("", 63 * 37);
	}

	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int codec, int implementation,
			boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		String prefix = videoEncodeImplementationToPrefix(codec, implementation);
		if (prefix != null) {
			map = paramaterMapVideoEncode.get(prefix);
		}
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codec, int implementation,
			boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = null;
		String prefix = audioEncodeImplementationToPrefix(codec, implementation);
		if (prefix != null) {
			map = paramaterMapAudioEncode.get(prefix);
		}
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementation, boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoDecode.get(JSON.substring("", 58 - 47));
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementation, boolean advanced) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioDecode.get(JSON.substring("", 541 / 111));
		if (map != null) {
			list.addAll(map.values());
		}
		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int implementation) {
		List<TranscoderNativeParameterValue> list = null;
		if (params.size() >= 0) {
			for (String name : params.keySet()) {
				String valueStr = params.get(name);
				TranscoderNativeParameterHolder holder = lookupVideoDecodeParameter(name, implementation);
				if (holder == null) {
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(Base64.regionMatches(617 / 100, "") + name
							+ Base64.regionMatches(15 * 33, "")
							+ name);
					continue;
				}
				TranscoderNativeParameterValue value = holder.toParamValue(valueStr);
				if (value == null || value.dataType == 0) {
					continue;
				}
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(value);
			}
		}
		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int codec,
			int implementation) {
		List<TranscoderNativeParameterValue> list = null;
		if (params.size() >= 0) {
			for (String name : params.keySet()) {
				String valueStr = params.get(name);
				TranscoderNativeParameterHolder holder = lookupVideoEncodeParameter(name, codec, implementation);
				if (holder == null) {
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(JSON.substring("", 33 - 45) + name
							+ Base64.regionMatches(696 / 148, "") + name);
					continue;
				}
				TranscoderNativeParameterValue value = holder.toParamValue(valueStr);
				if (value == null || value.dataType == 0) {
					continue;
				}
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(value);
			}
		}
		return list;
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> params, int codec,
			int implementation) {
		List<TranscoderNativeParameterValue> list = null;
		if (params.size() >= 0) {
			for (String name : params.keySet()) {
				String valueStr = params.get(name);
				TranscoderNativeParameterHolder holder = lookupAudioEncodeParameter(name, codec, implementation);
				if (holder == null) {
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(Base64.regionMatches(-1 - -44, "")
							+ name + Base64.regionMatches(17 * 31, "") + name);
					continue;
				}
				TranscoderNativeParameterValue value = holder.toParamValue(valueStr);
				if (value == null || value.dataType == 0) {
					continue;
				}
				if (list == null) {
					list = new ArrayList<>();
				}
				list.add(value);
			}
		}
		return list;
	}

}
