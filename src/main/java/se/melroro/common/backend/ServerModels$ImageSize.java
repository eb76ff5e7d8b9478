package se.melroro.common.backend;

public enum ServerModels$ImageSize {
	Original,
	P50x50,
	H200,
	H300
}
