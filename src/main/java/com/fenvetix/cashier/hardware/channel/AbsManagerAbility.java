/*
 * Base class for the device managers that the plugin creates, giving each one its owning
 * HardwareChannelPlugin. Through that plugin a manager reaches the Flutter binding, the
 * application context, and its sibling managers in the plugin's static registry. A subclass can
 * override handlePrinterSpecialChannelMethod to claim a MethodCall before the plugin's own
 * dispatch. It can override onRelease to free resources when the plugin clears its managers. A
 * deprecated classpath scan finds classes in a package that carry a given annotation.
 */
package com.fenvetix.cashier.hardware.channel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public abstract class AbsManagerAbility {
    @NonNull
    private final HardwareChannelPlugin hardwareChannelPlugin;

    /**
     * 构造函数：初始化硬件通道插件实例
     *
     * @param hardwareChannelPlugin 硬件通道插件实例
     */
    public AbsManagerAbility(@NonNull HardwareChannelPlugin hardwareChannelPlugin) {
        this.hardwareChannelPlugin = hardwareChannelPlugin;
    }

    /**
     * 递归收集目录中 .class 文件对应的类名
     *
     * @param classNames 类名列表
     * @param file       目录或文件对象
     */
    private void recursiveFindAnnotationClassName(List<String> classNames, File file) {
        // listFiles returns null when the path is not a readable directory, and in that case
        // nothing is added.
        File[] files = file.listFiles();
        if (files != null) {
            for (File clazz : files) {
                if (clazz.isFile() && clazz.getName().endsWith(".class")) {
                    // Strips the 6-character ".class" suffix, so "Foo.class" becomes "Foo". Names
                    // found in a subdirectory "sub" get the prefix "sub.".
                    classNames.add(clazz.getName().substring(0, clazz.getName().length() - 6));
                } else if (clazz.isDirectory()) {
                    // Marks where this subdirectory's names begin, so only they get prefixed. With
                    // nesting c/b/Foo.class, the innermost call adds "Foo", the b level turns it
                    // into "b.Foo", and the c level turns that into "c.b.Foo".
                    int from = classNames.size();
                    recursiveFindAnnotationClassName(classNames, clazz);
                    for (int i = from; i < classNames.size(); i++) {
                        classNames.set(i, clazz.getName() + '.' + classNames.get(i));
                    }
                }
            }
        }
    }

    /**
     * 获取带有指定注解的类列表
     *
     * @param packageName     包名
     * @param annotationClass 注解类
     * @return 带有指定注解的类列表
     */
    @Deprecated()
    @NonNull
    protected List<Class<?>> findClassesWithAnnotation(String packageName, Class<? extends Annotation> annotationClass) {
        List<Class<?>> classes = new ArrayList<>();
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader != null) {
                // Resources are looked up by path, so a package such as "a.b" becomes "a/b".
                Enumeration<URL> urls = classLoader.getResources(packageName.replace('.', '/'));

                List<String> classNames = new ArrayList<>();
                while (urls.hasMoreElements()) {
                    URL resource = urls.nextElement();
                    // Only resources that resolve to a real directory on disk are scanned; a URL
                    // whose file part names no existing path is skipped.
                    File dir = new File(resource.getFile());
                    if (dir.exists()) {
                        recursiveFindAnnotationClassName(classNames, dir);
                    }
                }
                // 处理找到的类引用
                for (String className : classNames) {
                    // Any exception here, such as a class that cannot be loaded, leaves the loop
                    // through the catch below, and the method returns the classes matched up to
                    // that point.
                    Class<?> clazz = Class.forName(packageName + '.' + className);
                    if (clazz.isAnnotationPresent(annotationClass)) {
                        classes.add(clazz);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return classes;
    }

    /**
     * 获取添加宿主内的插件实例
     *
     * @return 添加宿主内的插件实例
     */
    @NonNull
    public HardwareChannelPlugin getPlugin() {
        return hardwareChannelPlugin;
    }

    /**
     * 获取添加宿主内插件实例的插件绑定
     *
     * @return 添加宿主内插件实例的插件绑定
     */
    @Nullable
    public FlutterPlugin.FlutterPluginBinding getPluginBinding() {
        // Null before onAttachedToEngine and again after onDetachedFromEngine.
        return hardwareChannelPlugin.flutterPluginBinding;
    }

    /**
     * 获取应用上下文
     *
     * @return 应用上下文
     */
    @Nullable
    public Context getAppContext() {
        FlutterPlugin.FlutterPluginBinding flutterPluginBinding = hardwareChannelPlugin.flutterPluginBinding;
        if (flutterPluginBinding != null) {
            return flutterPluginBinding.getApplicationContext();
        }
        return null;
    }

    /**
     * 根据管理器类型获取管理器实例
     *
     * @param managerClass 管理器类类型
     * @return 指定类型的管理器实例
     */
    @Nullable
    public <T extends AbsManagerAbility> T getManager(Class<T> managerClass) {
        // Delegates to the plugin's static registry, which matches the exact runtime class.
        return HardwareChannelPlugin.getManager(managerClass);
    }

    /**
     * 处理打印机特殊通信的方法
     *
     * @param call   MethodCall 对象
     * @param result MethodChannel.Result 对象
     */
    public boolean handlePrinterSpecialChannelMethod(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The default false lets the plugin offer the call to the next handler. An override that
        // returns true must itself answer result, because the plugin stops dispatching.
        return false;
    }

    /**
     * 处理硬件通道插件的释放
     */
    public void onRelease() {
    }
}
