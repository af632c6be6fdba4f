/*
 * Looks up audio devices by model in a shared, mutable static catalog and turns a match into a
 * DeviceInfo. Every lookup walks devices in order and takes the first item whose model equals the
 * argument, so with duplicate models the earliest entry wins and later ones are never seen. The
 * single-field getters fall back to an empty string or 0 when nothing matches, while getDeviceInfo
 * falls back to a DeviceInfo marked incompatible. getService hands out one SettingsStore, which
 * CatalogServiceFactory creates on first use through serviceLazy.
 */
package app.audio.upmix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

public final class DeviceCatalog {
    public static final DeviceCatalog INSTANCE = new DeviceCatalog();
    /**
     * Shared catalog read by every lookup below; it starts empty, so until items are added every
     * getter returns its fallback and every device is reported incompatible.
     */
    public static ArrayList<DeviceListItem> devices = new ArrayList<>();
    /**
     * The factory runs on the first getService call only; later calls return that same
     * SettingsStore.
     */
    public static final Lazy serviceLazy = LazyKt.lazy(CatalogServiceFactory.INSTANCE);

    /**
     * Immutable catalog row; equals and hashCode both cover all seven fields, so two rows are
     * equal only when every field matches.
     */
    public final static class DeviceListItem {
        public final String brand;
        public final String model;
        public final String type;
        public final int group;
        public final int fastPair;
        public final String deviceParameter;
        public final String image;

        public DeviceListItem(String brand, String model, String type, int group, int fastPair, String deviceParameter, String image) {
            this.brand = brand;
            this.model = model;
            this.type = type;
            this.group = group;
            this.fastPair = fastPair;
            this.deviceParameter = deviceParameter;
            this.image = image;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof DeviceListItem)) {
                return false;
            } else {
                DeviceListItem item = (DeviceListItem) other;
                if (!Objects.equals(this.brand, item.brand)) {
                    return false;
                } else if (!Objects.equals(this.model, item.model)) {
                    return false;
                } else if (!Objects.equals(this.type, item.type)) {
                    return false;
                } else if (this.group != item.group) {
                    return false;
                } else if (this.fastPair != item.fastPair) {
                    return false;
                } else if (!Objects.equals(this.deviceParameter, item.deviceParameter)) {
                    return false;
                } else {
                    return Objects.equals(this.image, item.image);
                }
            }
        }

        /**
         * Combines the same fields that equals compares, multiplying by 31 at each step, so equal
         * rows give equal hashes.
         */
        public int hashCode() {
            int result = this.brand.hashCode();
            result = result * 31 + this.model.hashCode();
            result = result * 31 + this.type.hashCode();
            result = result * 31 + Integer.hashCode(this.group);
            result = result * 31 + Integer.hashCode(this.fastPair);
            result = result * 31 + this.deviceParameter.hashCode();
            result = result * 31 + this.image.hashCode();
            return result;
        }

        public String toString() {
            return "DeviceListItem(brand=" + this.brand + ", model=" + this.model + ", type=" + this.type + ", group=" + this.group + ", fastPair=" + this.fastPair + ", deviceParameter=" + this.deviceParameter + ", image=" + this.image + ")";
        }
    }


    /**
     * Returns the type of the first row whose model equals the argument, or an empty string when
     * none does; Objects.equals lets a null model match a row whose model is null.
     */
    public static String getTypeByModel(String model) {
        DeviceListItem found = null;

        for (Iterator iterator = ((Iterable) devices).iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            DeviceListItem it = (DeviceListItem) element;
            if (Objects.equals(it.model, model)) {
                found = (DeviceListItem) element;
                break;
            }
        }

        return found != null ? found.type : "";
    }

    /**
     * Same first-match search as getTypeByModel, returning the image field or an empty string.
     */
    public static String getImageByModel(String model) {
        DeviceListItem found = null;

        for (Iterator iterator = ((Iterable) devices).iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            DeviceListItem it = (DeviceListItem) element;
            if (Objects.equals(it.model, model)) {
                found = (DeviceListItem) element;
                break;
            }
        }

        return found != null ? found.image : "";
    }

    /**
     * Same first-match search, returning deviceParameter or an empty string.
     */
    public static String getParameterByModel(String model) {
        DeviceListItem found = null;

        for (Iterator iterator = ((Iterable) devices).iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            DeviceListItem it = (DeviceListItem) element;
            if (Objects.equals(it.model, model)) {
                found = (DeviceListItem) element;
                break;
            }
        }

        return found != null ? found.deviceParameter : "";
    }

    /**
     * Same first-match search, returning fastPair, or 0 when no row matches, so a missing model
     * reads the same as a row whose fastPair is 0.
     */
    public static int getFastPairByModel(String model) {
        DeviceListItem found = null;

        for (Iterator iterator = ((Iterable) devices).iterator(); iterator.hasNext(); ) {
            Object element = iterator.next();
            DeviceListItem it = (DeviceListItem) element;
            if (Objects.equals(it.model, model)) {
                found = (DeviceListItem) element;
                break;
            }
        }

        return found != null ? found.fastPair : 0;
    }

    public static SettingsStore getService() {
        return (SettingsStore) serviceLazy.getValue();
    }

    /**
     * deviceType and macAddress pass through unchanged; only the catalog match decides
     * compatibility and the copied fields.
     */
    public static DeviceInfo getDeviceInfo(
            DeviceType deviceType,
            String model,
            String macAddress,
            boolean isLea) {

        // Works on a snapshot copy so the filtering and search below never change devices.
        List<DeviceListItem> deviceList = CollectionsKt.toList(devices);

        // LE Audio フィルタ
        if (isLea) {
            // When isLea is true, only rows whose type is exactly "lea" are searched, so a model
            // listed only under another type is reported incompatible for an LE Audio connection.
            ArrayList<DeviceListItem> filtered = new ArrayList<>();
            for (DeviceListItem item : deviceList) {
                if (Objects.equals(item.type, "lea")) {
                    filtered.add(item);
                }
            }
            deviceList = filtered;
        }

        // モデル名で検索
        DeviceListItem deviceData = null;
        // The first row with the exact model wins; there is no partial or case-insensitive match.
        for (DeviceListItem item : deviceList) {
            if (Objects.equals(item.model, model)) {
                deviceData = item;
                break;
            }
        }

        if (deviceData != null) {
            DeviceInfo deviceInfo = new DeviceInfo(
                    deviceType,
                    model,
                    macAddress,
                    true   // is360raCompatible
            );

            // The match's fields are stored under differently named DeviceInfo fields: brand goes
            // to hrtfFile, deviceParameter to hrtfConfig, fastPair to state and image to hrtfPath,
            // and readers of DeviceInfo see them under those names.
            deviceInfo.hrtfFile = deviceData.brand;

            deviceInfo.hrtfConfig = deviceData.deviceParameter;
            deviceInfo.state = deviceData.fastPair;
            deviceInfo.hrtfPath = deviceData.image;

            return deviceInfo;
        }

        // 見つからなかった場合
        return new DeviceInfo(deviceType,
                model,
                macAddress,
                false);
    }

}
