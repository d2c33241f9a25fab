package com.torvifen.shagomer.model;

//TODO: make this file
public class AccelerometerManager {
}
