// Stand-in for the ad SDK's download-confirm details; the stand-in never asks for a confirmation.
package com.anythink.core.api;

public class ATNetworkConfirmInfo {
}
