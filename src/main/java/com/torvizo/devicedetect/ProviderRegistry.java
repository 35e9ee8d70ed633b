/*
 * Maps a RemoteControl class to and from a short string key, and guesses it from lowercased device
 * build properties. providerForKey and providerKeyOf use the same seventeen key-to-class pairs, in
 * opposite directions. detectProvider walks an ordered chain of substring and equality tests on
 * the product, model and board strings. providerClasses and getProviderList are two separate fixed
 * candidate lists, with different members and order.
 */
package com.torvizo.devicedetect;

import com.torvizo.control.BaiduControl;
import com.torvizo.control.BaofengControl;
import com.torvizo.control.ChangHongControl;
import com.torvizo.control.HaiMeiDiControl;
import com.torvizo.control.HaierControl;
import com.torvizo.control.HisenControl;
import com.torvizo.control.HonorControl;
import com.torvizo.control.IQiYiControl;
import com.torvizo.control.KonkaControl;
import com.torvizo.control.KuKaiControl;
import com.torvizo.control.WebSocketControl;
import com.torvizo.control.RemoteControl;
import com.torvizo.control.SocketControl;
import com.torvizo.control.SocketRemoteControl;
import com.torvizo.control.PptvControl;
import com.torvizo.control.TclControl;
import com.torvizo.control.WeiJingControl;
import com.torvizo.control.YunControlImpl;
import com.torvizo.wkhelper.common.BrandMatcher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Maps device properties and provider keys to the RemoteControl implementations.
 */
public final class ProviderRegistry {
	/**
	 * Holds thirteen classes. Unlike the key map, it leaves out BaofengControl, WebSocketControl,
	 * WeiJingControl and HaierControl.
	 */
	public static final Class<? extends RemoteControl>[] providerClasses = new Class[] {
			YunControlImpl.class, SocketRemoteControl.class,
			HisenControl.class, KuKaiControl.class, BaiduControl.class,
			TclControl.class, SocketControl.class,  KonkaControl.class, HaiMeiDiControl.class,
			HonorControl.class, IQiYiControl.class,ChangHongControl.class, PptvControl.class };

	private static HashMap<Integer, Class<? extends RemoteControl>> providersById = new HashMap<>();

	/**
	 * Matching is exact and case-sensitive, and an unknown key returns null. A null key throws
	 * NullPointerException, because a string switch calls hashCode on it.
	 */
	public static Class<? extends RemoteControl> providerForKey(String key) {
		switch (key) {
		case "xiaomi":
			return SocketRemoteControl.class;
		case "honor":
			return HonorControl.class;
		case "haimeidi":
			return HaiMeiDiControl.class;
		case "konka":
			return KonkaControl.class;
		case "haixin":
			return HisenControl.class;
		case "kukai":
			return KuKaiControl.class;
		case "baidu":
			return BaiduControl.class;
		case "tcl":
			return TclControl.class;
		case "ali":
			return YunControlImpl.class;
		case "pptv":
			return PptvControl.class;
		case "baofeng":
			return BaofengControl.class;
		case "meizu":
			return WebSocketControl.class;
		case "leshi":
			return SocketControl.class;
		case "iqiyi":
			return IQiYiControl.class;
		case "weijing":
			return WeiJingControl.class;
		case "haier":
			return HaierControl.class;
		case "changhong":
			return ChangHongControl.class;
		}
		return null;
	}
	/**
	 * All three inputs are lowercased first, so matching ignores case, and a null argument throws
	 * NullPointerException. The first branch that matches wins, and null means no match. Some
	 * tests use product+model joined together, so a substring can straddle the join: product "ma",
	 * model "gicbox" contains "magicbox" and gives YunControlImpl.
	 */
	public static Class<? extends RemoteControl> detectProvider(String product, String model, String board) {
		Class<? extends RemoteControl> provider = null;
		product = product.toLowerCase();
		model = model.toLowerCase();
		board = board.toLowerCase();
		String productModel = product + model;
		if(product.contains("mitv")||product.contains("mibox")) {//小米
			provider = SocketRemoteControl.class;
		} else if (productModel.contains("mele")||productModel.contains("yunos")||productModel.contains("magicbox")||productModel.contains("ninss")||productModel.contains("inphic")) {//阿里
			provider = YunControlImpl.class;
		} else if (model.contains("ubuntu") && product.contains("himedia_3798m")) {
			provider = YunControlImpl.class;
        } else if (product.contains("Letvx")||(product.contains("c2")&&board.contains("full_mstarnapoli_stb"))){//乐视
			provider = SocketControl.class;
		}else if(product.contains("mstart")||product.contains("letv")){//乐视盒子
			provider= SocketControl.class;
		} else {
			// This chain is reached only when none of the checks above matched. A product
			// "ledmitv" therefore resolves to SocketRemoteControl even though it starts with
			// "led".
			if (product.startsWith("led") ||
					product.startsWith("px") ||
					product.startsWith("ltdn") ||
					product.contains("hisense") || product.contains("ip508h") ||
					product.contains("vidaa") || product.contains("k380") || product.contains("k681") || product.contains("k220")) {// 海信
				provider = HisenControl.class;
			} else if(product.contains("konka")){
				provider = KonkaControl.class;
			} else if (product.contains("himedia") || product.contains("histbandroid") || product.contains("hiandroid")) {//海美迪
				provider = HaiMeiDiControl.class;
			}else if(product.contains("m321") || product.contains("m330")){//荣耀
				provider = HonorControl.class;
			}else if((model.contains("amlogic") && product.contains("tcl"))|| model.contains("mtk5507")&&product.contains("rtd299x_tv030")) {//TCL
				provider = TclControl.class;
			} else if(model.contains("smartgroup")) {//长虹
				provider = ChangHongControl.class;
			} else if (BrandMatcher.isBaiduDevice(productModel)) {
				provider = BaiduControl.class;
			} else if (product.contains("i71")){//爱奇艺
				provider = IQiYiControl.class;
			} else if(product.startsWith("skyworth")){
				provider = KuKaiControl.class;
			} else if(product.contains("ppbox")){
				provider = PptvControl.class;
			} else if(product.equals("generic android on mt5882")){
				provider = TclControl.class;
			} else if(product.equals("w43f")){
				provider = WeiJingControl.class;
			} else if(product.equals("meizubox")){//魅族
				provider = WebSocketControl.class;
			}
		}
		return provider;
	}

	/**
	 * Tests instances in a fixed order and returns the first key that matches. A null device, or
	 * one of any unlisted class, gives "", because isInstance is false for both.
	 */
	public static String providerKeyOf(RemoteControl device) {
		if (YunControlImpl.class.isInstance(device)) {
			return "ali";
		}
		if (SocketControl.class.isInstance(device)) {
			return "leshi";
		}
		if (HisenControl.class.isInstance(device)) {
			return "haixin";
		}
		if (SocketRemoteControl.class.isInstance(device)) {
			return "xiaomi";
		}
		if (KonkaControl.class.isInstance(device)) {
			return "konka";
		}
		if (TclControl.class.isInstance(device)) {
			return "tcl";
		}
		if (HaiMeiDiControl.class.isInstance(device)) {
			return "haimeidi";
		}
		if (HonorControl.class.isInstance(device)) {
			return "honor";
		}
		if (ChangHongControl.class.isInstance(device)) {
			return "changhong";
		}
        if (HaierControl.class.isInstance(device)) {
            return "haier";
        }
		if (BaiduControl.class.isInstance(device)) {
			return "baidu";
		}
		if (IQiYiControl.class.isInstance(device)) {
			return "iqiyi";
		}
        if (KuKaiControl.class.isInstance(device)) {
            return "kukai";
        }
		if (PptvControl.class.isInstance(device)) {
			return "pptv";
		}
		if (WeiJingControl.class.isInstance(device)) {
			return "weijing";
		}
		if (BaofengControl.class.isInstance(device)) {
			return "baofeng";
		}
		if (WebSocketControl.class.isInstance(device)) {
			return "meizu";
		}
		return "";
	}

	/**
	 * Filled lazily by getProviderList and shared by every caller through this static field.
	 */
	static List<Class<? extends RemoteControl>> defaultProviders = new LinkedList<Class<? extends RemoteControl>>();

	@SuppressWarnings("unchecked")
	public static List<Class<? extends RemoteControl>> getProviderList() {
		// A non-empty list means it was already filled. The same mutable list is returned every
		// time, so a caller that changes it changes what later callers get. The twelve classes
		// here include BaofengControl, WebSocketControl and WeiJingControl, which are absent from
		// providerClasses, and omit HisenControl, KuKaiControl, ChangHongControl and PptvControl.
		if (defaultProviders.size() > 0) {
			return defaultProviders;
		}
		defaultProviders.add(SocketRemoteControl.class);
		defaultProviders.add(YunControlImpl.class);
		defaultProviders.add(SocketControl.class);
		defaultProviders.add(WebSocketControl.class);
		defaultProviders.add(HonorControl.class);
		defaultProviders.add(HaiMeiDiControl.class);
		defaultProviders.add(TclControl.class);
		defaultProviders.add(BaofengControl.class);
		defaultProviders.add(WeiJingControl.class);
		defaultProviders.add(BaiduControl.class);
		defaultProviders.add(KonkaControl.class);
		defaultProviders.add(IQiYiControl.class);
        return defaultProviders;
    }
}
