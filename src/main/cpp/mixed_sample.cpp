// mixed_sample: the native half of the sign detector that Sample4View calls through JNI.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <climits>
#include <string>
#include <vector>

using namespace cv;
using namespace std;

namespace {

const int kMaxSigns = 4;
const int kDigitSide = 30;

struct Sign {
    Rect box;
    jlong id;
};

vector<Mat> digitTemplates;
vector<Sign> lastSigns;
jlong lastId = 0;

Point2f centre(const Rect& r) {
    return Point2f(r.x + r.width / 2.f, r.y + r.height / 2.f);
}

// A glyph centred in a square and scaled to kDigitSide, so that its shape keeps its proportions.
Mat normalise(const Mat& glyph) {
    int side = max(glyph.rows, glyph.cols);
    Mat square = Mat::zeros(side, side, CV_8UC1);
    glyph.copyTo(square(Rect((side - glyph.cols) / 2, (side - glyph.rows) / 2, glyph.cols, glyph.rows)));
    Mat scaled;
    resize(square, scaled, Size(kDigitSide, kDigitSide), 0, 0, INTER_AREA);
    return scaled > 127;
}

// Digits 0..9 in a plain and in a serif font; template i shows the digit i % 10.
void makeTemplates() {
    const int fonts[] = { FONT_HERSHEY_SIMPLEX, FONT_HERSHEY_TRIPLEX };
    for (int f = 0; f < 2; f++) {
        for (int d = 0; d < 10; d++) {
            Mat img = Mat::zeros(80, 60, CV_8UC1);
            putText(img, to_string(d), Point(8, 64), fonts[f], 2, Scalar(255), 5);
            digitTemplates.push_back(normalise(img(boundingRect(img))));
        }
    }
}

int matchDigit(const Mat& glyph) {
    Mat g = normalise(glyph);
    int best = 0, bestDiff = INT_MAX;
    for (size_t i = 0; i < digitTemplates.size(); i++) {
        int diff = countNonZero(g != digitTemplates[i]);
        if (diff < bestDiff) {
            bestDiff = diff;
            best = i % 10;
        }
    }
    return best;
}

// Red-ringed round shapes in the HSV frame, biggest first, at most kMaxSigns.
vector<Rect> findSigns(const Mat& hsv) {
    Mat low, high;
    // Red lies at both ends of the hue range.
    inRange(hsv, Scalar(0, 100, 60), Scalar(10, 255, 255), low);
    inRange(hsv, Scalar(160, 100, 60), Scalar(180, 255, 255), high);
    Mat red = low | high;
    vector<vector<Point> > contours;
    findContours(red, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    int minSide = max(16, min(hsv.cols, hsv.rows) / 20);
    vector<Rect> boxes;
    for (size_t i = 0; i < contours.size(); i++) {
        Rect b = boundingRect(contours[i]);
        double aspect = (double) b.width / b.height;
        if (aspect < 0.75 || aspect > 1.33 || min(b.width, b.height) < minSide)
            continue;
        // A disc fills pi/4 of its box; the outer contour of a ring encloses the whole disc.
        double fill = contourArea(contours[i]) / (b.area() * CV_PI / 4);
        if (fill < 0.8 || fill > 1.15)
            continue;
        boxes.push_back(b);
    }
    sort(boxes.begin(), boxes.end(), [](const Rect& a, const Rect& b) { return a.area() > b.area(); });
    if (boxes.size() > (size_t) kMaxSigns)
        boxes.resize(kMaxSigns);
    return boxes;
}

// The dark digit shapes inside the ring, read left to right; -1 when there are none.
jlong readNumber(const Mat& hsv, const Rect& box) {
    Mat dark;
    inRange(hsv(box), Scalar(0, 0, 0), Scalar(180, 255, 90), dark);
    vector<vector<Point> > contours;
    findContours(dark, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    Point2f middle(box.width / 2.f, box.height / 2.f);
    vector<Rect> glyphs;
    for (size_t i = 0; i < contours.size(); i++) {
        Rect g = boundingRect(contours[i]);
        if (g.height < box.height / 8 || g.height > box.height * 3 / 5 || g.width > g.height
                || norm(centre(g) - middle) > box.width * 0.4)
            continue;
        glyphs.push_back(g);
    }
    sort(glyphs.begin(), glyphs.end(), [](const Rect& a, const Rect& b) { return a.x < b.x; });
    jlong value = -1;
    for (size_t i = 0; i < glyphs.size(); i++)
        value = max(value, (jlong) 0) * 10 + matchDigit(dark(glyphs[i]));
    return value;
}

// The id of the sign followed from the last frame when its centre is close, else a new one.
jlong trackId(const Rect& box) {
    for (size_t i = 0; i < lastSigns.size(); i++) {
        const Rect& last = lastSigns[i].box;
        if (norm(centre(box) - centre(last)) < max(last.width, last.height) / 2.0)
            return lastSigns[i].id;
    }
    return ++lastId;
}

}  // namespace

extern "C" JNIEXPORT void JNICALL Java_road_signs_recognition_free_Sample4View_FindSigns(JNIEnv* env, jobject,
        jlong addrRgba, jlong addrSign1, jlong addrSign2, jlong addrSign3, jlong addrSign4, jlongArray result) {
    if (digitTemplates.empty())
        makeTemplates();
    Mat& rgba = *(Mat*) addrRgba;
    Mat* signs[kMaxSigns] = { (Mat*) addrSign1, (Mat*) addrSign2, (Mat*) addrSign3, (Mat*) addrSign4 };
    Mat rgb, hsv;
    cvtColor(rgba, rgb, COLOR_RGBA2RGB);
    cvtColor(rgb, hsv, COLOR_RGB2HSV);
    vector<Rect> boxes = findSigns(hsv);

    // result[0] = count, then value and id of sign i at 2i+1 and 2i+2.
    jlong out[2 * kMaxSigns + 1] = { (jlong) boxes.size() };
    vector<Sign> current;
    for (size_t i = 0; i < boxes.size(); i++) {
        resize(rgba(boxes[i]), *signs[i], signs[i]->size());
        Sign sign = { boxes[i], trackId(boxes[i]) };
        out[2 * i + 1] = readNumber(hsv, boxes[i]);
        out[2 * i + 2] = sign.id;
        current.push_back(sign);
    }
    lastSigns = current;
    env->SetLongArrayRegion(result, 0, min(env->GetArrayLength(result), 2 * kMaxSigns + 1), out);
}
