package cc.midetor.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Плагин «Car», который регистрирует MainActivity; методов у него пока нет. */
@CapacitorPlugin(name = "Car")
public class Car extends Plugin {}
