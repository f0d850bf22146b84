package com.melrizo.player.vo;

/**
 * A rule of a sensor or ai asset, naming what to play when it fires.
 */
public class TriggerRule extends Resource {
}
