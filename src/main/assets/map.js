// Shared script of the map pages. Each page defines `places` (name, lat, lng) before loading it.
// The app hands in the "andromomap" bridge; the app calls hideMyLocation(),
// refreshCurrentLocationMarker(updated) and closeActiveInfoWindow().
var activePlace = null;

function element(tag, className, text) {
    var node = document.createElement(tag);
    if (className) node.className = className;
    if (text) node.textContent = text;
    return node;
}

function button(text, onClick) {
    var node = element('button', null, text);
    node.type = 'button';
    node.onclick = onClick;
    return node;
}

function coordinates(lat, lng) {
    return lat.toFixed(4) + ', ' + lng.toFixed(4);
}

var locateButton = button('My location', function () {
    pending.hidden = false;
    andromomap.refreshCurrentLocation();
});
var pending = element('p', 'pending', 'Finding your location… ');
pending.appendChild(button('Stop', function () {
    pending.hidden = true;
    andromomap.stopLocationRequest();
}));
pending.hidden = true;
var myLocation = element('p', 'my-location');
myLocation.hidden = true;

var infoWindow = element('div', 'info-window');
var infoName = element('h2');
var infoCoordinates = element('p');
var navigateButton = button('Navigate', function () {
    andromomap.navigateToLocation(activePlace.lat, activePlace.lng);
});
infoWindow.appendChild(infoName);
infoWindow.appendChild(infoCoordinates);
infoWindow.appendChild(navigateButton);
infoWindow.appendChild(button('Close', closeActiveInfoWindow));
infoWindow.hidden = true;

var list = element('ul', 'places');
places.forEach(function (place) {
    var item = element('li');
    item.appendChild(button(place.name + ' (' + coordinates(place.lat, place.lng) + ')', function () {
        openInfoWindow(place);
    }));
    list.appendChild(item);
});

[locateButton, pending, myLocation, list, infoWindow].forEach(function (node) {
    document.body.appendChild(node);
});

function openInfoWindow(place) {
    activePlace = place;
    infoName.textContent = place.name;
    infoCoordinates.textContent = coordinates(place.lat, place.lng);
    navigateButton.hidden = !andromomap.isNavigationAppAvailable(place.lat, place.lng);
    infoWindow.hidden = false;
}

function closeActiveInfoWindow() {
    activePlace = null;
    infoWindow.hidden = true;
}

function hideMyLocation() {
    pending.hidden = true;
    myLocation.hidden = true;
}

function refreshCurrentLocationMarker(updated) {
    pending.hidden = true;
    if (!andromomap.isLocationAvailable()) {
        hideMyLocation();
        return;
    }
    myLocation.textContent = 'You are here: ' + coordinates(andromomap.getLatitude(), andromomap.getLongitude())
        + (updated ? '' : ' (no better fix)');
    myLocation.hidden = false;
}
